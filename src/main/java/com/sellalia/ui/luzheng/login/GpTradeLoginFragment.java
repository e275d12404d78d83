/*
 * Runs a stock-trading login screen: it loads broker, account-type and safety-mode settings from
 * configuration, builds the list of trade server addresses, checks the user's input, connects to
 * the trade server and sends the login request on a background thread. Every network reply returns
 * through the shared handler into handleResultMessage, where a connect reply starts the login, a
 * login reply can pass through optional hint and risk dialogs before doLogin, and risk-protocol
 * replies chain question, answer and paper queries before the questionnaire screen opens. State
 * such as account, tradePwd, safeType, accountType, commandPwd and protocolIndex is shared across
 * these asynchronous steps, so each must be set before the reply that reads it arrives. On success
 * the account is saved, the heartbeat starts, a LoginEvent is posted and the host activity
 * finishes.
 */
package com.sellalia.ui.luzheng.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
 * Acts as its own click listener, so onClick dispatches by view id for every control wired up in
 * bindClickListeners.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {
    private static final String LOG_TAG = LoginRouterFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and outlives this fragment; initYybSpinner fills
     * it with "name,sign" strings and YybAdapter reads it, reporting zero rows while it is still
     * null.
     */
    private static String[] depCodes = null;
    /**
     * Set by initYybSpinner from getTradZtMIniFile, and read there for the DepAccount count and
     * the dep1..depN entries.
     */
    protected IniFile zhongtaiIni;
    LoginProgressPopup progressPopup;
    public PreferenceHelper accountStore;
    /**
     * The unmasked account actually used for login; onClick sets it, the later background login
     * reads it, and onLoginSuccess and removeSavedAccount match it against saved slots.
     */
    private String account;
    private String tradePwd;
    private TextView titleView;
    private TextView backView;
    private TextView brokerNameView;
    private ImageView brokerIcon;
    private EditText accountEdit;
    private EditText pwdEdit;
    private TextView accountTypeView;
    private Button loginButton;
    private ImageView userIcon;
    private LinearLayout progressLayout;
    private TextView progressMinuteView;
    private Spinner yybSpinner;
    private RelativeLayout yybLayout;
    private ImageView yybIcon;
    /**
     * Created again on every initYybSpinner call whose configuration asks for the spinner; stays
     * null otherwise.
     */
    private YybAdapter yybAdapter = null;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * 1 when the trade configuration flag equals "yes", otherwise -1; only 1 shows the spinner and
     * lets saveBusinessCode persist yybIndex.
     */
    private int needBusinessCode = -1;
    private int accountType;
    /**
     * Both this and yybIndex are written only as a side effect of YybAdapter.getView drawing the
     * selected row.
     */
    private String currentYyb = "";
    public Gson gson = new Gson();
    /**
     * -1 until the adapter draws a selected non-null row; saveBusinessCode stores it as the index
     * to restore next time.
     */
    private int yybIndex = -1;

    /**
     * Stays -1 until findViews reads LoginAuthCode/authcode; only the value 1 shows the captcha
     * row and makes validateAuthCode compare codes.
     */
    private int authCodeMode = -1;
    /**
     * Null until refreshAuthCode runs; validateAuthCode compares it with the typed text using
     * exact, case-sensitive equals.
     */
    private String captchaCode; // 保存当前生成的验证码
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();

    /**
     * The address list that the login button passes to connectTradeServer; initAdapter and
     * updateBroker set it, narrowed to one entry when the saved selection matches.
     */
    private List<String> serverAddrs;
    /**
     * Loaded lazily from mobileApp.getTradeCfg when first needed, and reloaded by updateBroker
     * after the broker's configuration is reset.
     */
    private IniFile tradeCfg = null;

    /**
     * Keyed 0..n-1 by initAccountTypes, so get(i) behaves like a list index; a size of one or less
     * keeps the picker from opening.
     */
    private SparseArray<TypeItem> accountTypes = new SparseArray<TypeItem>();
    private SparseArray<TypeItem> authCodeTypes = new SparseArray<TypeItem>();
    private Button checkButton;

    private QlMobileApp mobileApp;

    /**
     * One picker choice parsed from a configuration entry: the label to display and the numeric
     * code sent with the login request or used as safeType.
     */
    private class TypeItem {
        public String name = "";
        public int type;
    }


    /**
     * The real account behind the masked text shown in accountEdit; set when the field is filled
     * from preferences or from the account manager.
     */
    private String fundAccount;

    /**
     * Feeds the spinner from depCodes; getItem and getItemId both return the position because
     * callers only need the index.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return depCodes == null ? 0 : depCodes.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled row through its ViewHolder, and inflates a new row only when
         * convertView is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);

                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Each entry has the form "name,sign"; a null entry becomes "" and splits to a single
            // empty element, so yybs[1] is read only when the entry is non-null.
            String[] yybs = (depCodes[position] == null ? "" : depCodes[position]).split(",");
            // Drawing the selected row also records the choice: for example, with depCodes[2] =
            // "X,15" selected, currentYyb becomes "X,15", yybIndex becomes 2 and mobileApp.yybCode
            // becomes "15", which sendLoginRequest later sends as code_yyb.
            if (position == yybSpinner.getSelectedItemPosition() && depCodes[position] != null) {
                currentYyb = depCodes[position];
                yybIndex = position;
                mobileApp.yybCode = yybs[1];
            }
            holder.text.setText("" + yybs[0]);

            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    /**
     * Shows the clear button only while the account field holds text; findViews assigns clearText
     * before this watcher is attached, so the reference is set when it fires.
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
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Filled by the 36 reply, extended with answer choices by the 37 reply and passed whole to
     * RiskCheckActivity by the 39 reply; it is cleared at the start of each new question list.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<RiskCheckData>();
    /**
     * Taken from QQBIniURL when the user asks to retest, and reused by the follow-up question and
     * answer queries so all of them refer to the same protocol.
     */
    private String protocolIndex;

    /**
     * With no RiskInfo text it goes straight to doLogin; otherwise it shows the risk dialog, whose
     * buttons act according to ForceRiskBJ (held in mutualMaxAnswerByte) and the pressed button's
     * key.
     */
    private void showRiskDialog() {
        String alertInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(alertInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", alertInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);

            String mutualMaxAnswerByte = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton item) {
                    // Every press closes the dialog first; the three blocks that follow are then
                    // checked one after another, and they separate by ForceRiskBJ being empty or
                    // "0", "1", or "2".
                    dialogFragment.dismiss();

                    //不强制提醒
                    if (TextUtils.isEmpty(mutualMaxAnswerByte) || "0".equals(mutualMaxAnswerByte)) {
                        // Without forced reminding, key "0" only closes the dialog and any other
                        // key logs in; the later "1" and "2" blocks do not match this value, so
                        // nothing else runs.
                        if ("0".equals(item.key)) {
                            return;
                        } else {
                            doLogin();
                        }
                    }


                    // For value "1": key 0 cancels, keys 1 and 2 log in, keys 3 and 4 start a
                    // retest and return without logging in, and any other key does nothing.
                    if ("1".equals(mutualMaxAnswerByte)) {//强制可做
                        if ("0".equals(item.key)) {//不做
                            return;
                        } else if ("1".equals(item.key) || "2".equals(item.key)) {//做，不用重新测(直接回答问卷)参与或不参与
                            doLogin();

                        } else if ("3".equals(item.key) || "4".equals(item.key)) {//去重测
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                // A URL starting with http opens in an external viewer through
                                // ACTION_VIEW; any other value is read as a comma-separated
                                // string.
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    // Takes the first character of the second comma field, so
                                    // "a,3x" yields "3"; the value needs at least one comma and a
                                    // non-empty second field.
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    // Starts the protocol query; its reply, like every query here,
                                    // returns to handleResultMessage through the handler set
                                    // inside requestProtocol.
                                    requestProtocol(protocolIndex);
                                }
                            }
                            return;
                        }
                    }

                    //强制不可做逻辑
                    String mutualMaxAnswerFlag = app.gpAccountInfo.mBasicInfo.MutualBJ;
                    // For value "2", keys 0, 1 and 2 are reported to the server through
                    // sendMutualValue when MutualBJ is "1"; only keys 1 and 2 then log in, so key
                    // 0 leaves the user logged out.
                    if ("2".equals(mutualMaxAnswerByte)) {
                        if ("0".equals(item.key)) {//不做
                            if ("1".equals(mutualMaxAnswerFlag)) {//互动标记
                                sendMutualValue(item.key);
                            }
                        } else if ("1".equals(item.key) || "2".equals(item.key)) {//做，不用重新测(直接回答问卷)参与或不参与
                            if ("1".equals(mutualMaxAnswerFlag)) {
                                sendMutualValue(item.key);

                            }
                            doLogin();
                        } else if ("3".equals(item.key) || "4".equals(item.key)) {//去重测
                            String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(url)) {
                                if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse(url);
                                    intent.setData(content_url);
                                    startActivity(intent);
                                } else {
                                    protocolIndex = url.split(",")[1].substring(0, 1);
                                    DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
                                    requestProtocol(protocolIndex);
                                }
                            }
                        }
                    }
                }
            });
            // Shown under the "riskInfo" tag; login goes on only from the button listener above.
            dialogFragment.show(getFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }

    /**
     * Checks the captcha only when safeType is 0 and authCodeMode is 1; every other safety mode
     * passes here, and its code is sent with the request instead.
     */
    private boolean validateAuthCode() {
        if (safeType == 0) {
            String code = authCodeEdit.getText().toString().trim();
            if (authCodeMode != 1) {
                // 不启用验证码
                return true;
            }
            if (code.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // A wrong code also draws a new captcha, so a failed code cannot be tried a second
            // time.
            if (captchaCode.equals(code) == false) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;

    }

    /**
     * Draws a new four-character captcha and sets it as the image's background; validateAuthCode
     * compares against this latest captchaCode.
     */
    private void refreshAuthCode() {
        captchaCode = authCodeGenerator.generateCode(4);
        authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(captchaCode));
        authCodeGenerator.createCaptchaImage(captchaCode).getBitmap().recycle();
        // Debug builds pre-fill the code so testers can skip typing it, but only in captcha mode;
        // release builds always clear the field.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(captchaCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    /**
     * Attached to the broker row only by initBrokers while no broker is set or the user is not
     * logged in; the chosen broker comes back as a BrokersEvent to onEvent.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };
    /**
     * Returns the spinner index that saveBusinessCode stored under Busines_Code; initYybSpinner
     * uses it to restore the previous selection.
     */
    private int getBusinessCode() {
        int code;
        if (!TextUtils.isEmpty("" + mobileApp.spUtils.getInt("Busines_Code"))) {
            code = mobileApp.spUtils.getInt("Busines_Code");
        } else {
            code = 0;
        }
        return code;
    }
    /**
     * When loginType is "1", the user must change the command password first; that change's
     * success reply (arg1 25) finishes the login instead of this method.
     */
    private void doLogin() {
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showModifyPwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * Besides returning the layout, this sets mobileApp and iniFile, which findViews and
     * initAdapter read, so it must run before them. With SmsSwitch 1 and no saved phone it opens
     * AuthCodeActivity with request code 1, and cancelling there finishes the host activity
     * through onActivityResult. The local safeType here hides the field of the same name.
     */
    @Override
    public int getLayoutId() {
        mobileApp = app;
        iniFile = mobileApp.getMIniFile();
        int safeType = iniFile.getInt("SmsSwitch", "switch", 0);
        if (safeType == 1) {
            if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
                Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
                intent.putExtra("from_which_page", 10);//股票交易登录界面标识
                startActivityForResult(intent, 1);
            }
        }
        return R.layout.ql_activity_login_gp;
    }

    /**
     * initBrokers may already call updateBroker, which runs initAccountTypes, before the explicit
     * call that follows; repeating it only rebuilds the same pickers from tradeCfg.
     */
    @Override
    public void initAdapter() {
        initBrokers();
        initAccountTypes();
        titleView.setText(R.string.ql_gp_trade_login);
        String accountNo = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(accountNo)) {
            fundAccount = accountNo;
            // Only the masked form is shown; fundAccount keeps the real value so onClick can get
            // it back through fallbackIfMasked.
            accountEdit.setText(StringUtils.maskMiddle(accountNo));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
        // Relies on findViews having already read authCodeMode.
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        // A duration saved from the popup overrides the app default and is copied back into
        // ProgressTimeGP.
        String progress = mobileApp.spUtils.getString2("ProgressTimeGP_progress");

        if (TextUtils.isEmpty(progress)) {
            progressMinuteView.setText(mobileApp.ProgressTimeGP + "分钟");
        } else {
            progressMinuteView.setText(progress + "分钟");
            mobileApp.ProgressTimeGP = progress;
        }

        // Narrows the stored address list to the one entry matching the saved choice, if any.
        List<String> addrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String seladdr = mobileApp.spUtils.getString2("select_addr_trade_gp");
        addrs = filterAddrs(addrs, seladdr);
        serverAddrs = addrs;
    }

    /**
     * Returns a one-element list holding the first address that contains content, or src unchanged
     * when content is empty or nothing matches. Example: src ["A|x", "B|y"] with content "B" gives
     * ["B|y"], while content "C" returns src itself.
     */
    private List<String> filterAddrs(List<String> src, String content) {
        List<String> v = new ArrayList<String>();
        if (TextUtils.isEmpty(content) == false) {
            for (String s : src) {
                if (s.contains(content)) {
                    v.add(s);
                    break;
                }
            }
        }
        if (v.size() == 0) {
            return src;
        }
        return v;
    }

    /**
     * Reads authCodeMode before initAdapter uses it, and restores COUNTGP, the highest
     * saved-account slot number used by removeSavedAccount.
     */
    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleView = rootView.findViewById(R.id.tv_title);
        backView = rootView.findViewById(R.id.tv_back);
        brokerNameView = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountEdit = rootView.findViewById(R.id.et_user);
        pwdEdit = rootView.findViewById(R.id.et_pwd);
        accountTypeView = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        progressLayout = rootView.findViewById(R.id.layout_logingp_on);
        progressMinuteView = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView businessTitle = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeEdit = rootView.findViewById(R.id.et_authCode);
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearText = rootView.findViewById(R.id.tv_clear);

        // This is the preference store that AccountStore reads from and writes to for the
        // GP_Account slots.
        accountStore = PreferenceHelper.getInstance(getActivity());
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        checkButton = rootView.findViewById(R.id.bt_check);
        accountEdit.addTextChangedListener(accountWatcher);
        bindClickListeners();
    }

    /**
     * Runs only when the login/qsdm setting is 0: it restores the broker saved by onEvent and
     * rebuilds the addresses through updateBroker, or shows the prompt to choose a broker when
     * none is saved.
     */
    public void initBrokers() {
        int qsdm = iniFile.getInt("login", "qsdm", -1);
        if (qsdm == 0) {
            if (mobileApp.spUtils.getInt("brokers_code") != 0) {
                mobileApp.mBrokersInfo = new BrokersInfo();
                mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
                mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
                updateBroker(mobileApp.mBrokersInfo);
            } else {
                brokerNameView.setText("请选择券商");
            }
            rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
            // The broker row becomes clickable only while no broker is set or trade login is
            // false; otherwise the row keeps no listener.
            if (mobileApp.mBrokersInfo == null || mobileApp.isTradeLogin == false) {
                // 非登录状态，可以切换
                rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
            }
        }
    }

    /**
     * Every control is routed to this fragment's onClick, which tells them apart by view id.
     */
    protected void bindClickListeners() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        progressLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        checkButton.setOnClickListener(this);
        clearText.setOnClickListener(this);
    }

    private TextView clearText;


    /**
     * Clears addrSelecting first so that failures of this attempt can show the error dialog again.
     * A null net after initGpTradeNet means there are no addresses, so loading stops. Binding the
     * handler makes the connect reply arrive in handleResultMessage. checkWorker decides between a
     * fresh connectWithVersion and connectTrade with a fixed version string.
     */
    private void connectTradeServer(List<String> addrs) {
        addrSelecting = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addrs);
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        mobileApp.mTradegpNet.setHandler(handler);

        DebugLog.logInfo(LOG_TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * 发送风险协议请求
     */
    private void sendMutualValue(String item) {
        // The SDX queries all rebind the handler so their reply reaches this fragment, and they
        // build SdxInfo from ZJZH and PassWord in the basic info, which the arg1 1 login branch
        // fills.
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.mutualValue = item;
        app.mTradegpNet.querySdxG(info);
    }

    /**
     * Sends the retest protocol index through querySdxE; its reply arrives in handleResultMessage.
     */
    private void requestProtocol(String protocolIndex) {
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocolIndex;
        app.mTradegpNet.querySdxE(info);
    }

    /**
     * 请求风险控制的问卷数据
     */
    private void requestRiskQuestions(String protocalIndex) {
        // Called by the 36 reply once the questions are parsed, with the same protocolIndex.
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxD(info);
    }

    /**
     * 请求风险控制问卷的选择答案
     */
    private void requestRiskAnswers(String protocalIndex) {
        // Called by the 37 reply after the answer choices are attached; the 39 reply then opens
        // the questionnaire.
        app.mTradegpNet.setHandler(handler);
        SdxInfo info = new SdxInfo();
        info.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        info.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        info.ProtocalIndex = protocalIndex;
        app.mTradegpNet.querySdxB(info);
    }

    /**
     * Both AuthCodeActivity and AccountManageActivity use request code 1, so requestCode is not
     * checked: a cancel from either finishes the host activity, and result code 577 carries the
     * chosen account to mask and keep in fundAccount.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (resultCode == 577) {
            fundAccount = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    /**
     * The login branch checks, in order, the network, an empty account, the unmasked account, an
     * empty password and the captcha; then either it asks for READ_PHONE_STATE and finishes in
     * onRequestPermissionsResult, or it reads the device identifiers and connects at once.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login_trade) {
            // This local hides the field, which gets its value two steps later from
            // fallbackIfMasked.
            String account = accountEdit.getText().toString().trim();
            tradePwd = pwdEdit.getText().toString().trim();
            //判断网络是否可用
            if (false == DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }
            if (TextUtils.isEmpty(account)) {
                showToast("输入账户不能为空！");
                return;
            }
            // fallbackIfMasked gets the typed text together with fundAccount, the real value kept
            // when the field was filled with a masked account.
            this.account = StringUtils.fallbackIfMasked(account, fundAccount);
            if (TextUtils.isEmpty(tradePwd)) {
                showToast("输入密码不能为空！");
                return;
            }
            if (validateAuthCode() == false) {
                return;
            }
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
                mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTradeServer(serverAddrs);
            }
        } else if (id == R.id.layout_logingp_on) {
            progressPopup = new LoginProgressPopup(getActivity(), 1);
            progressPopup.setAnimationStyle(R.style.PopupAnimation);
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            } else {
                progressPopup.showAtLocation(progressLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                progressPopup.isShowing();
                // The chosen minutes are shown, saved encrypted for the next initAdapter, and set
                // on the app.
                progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {

                    @Override
                    public void onLogin(String mStr) {
                        progressMinuteView.setText(mStr + "分钟");
                        mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress",mStr);
                        mobileApp.ProgressTimeGP = mStr;
                    }
                });
            }
        } else if (id == R.id.iv_yyb2) {
            // The arrow icon opens the same dropdown as tapping the spinner itself.
            yybSpinner.performClick();
        } else if (id == R.id.iv_user) {
            Intent in = new Intent(getActivity(), AccountManageActivity.class);
            in.putExtra("from_which_page_account", 14);//股票交易扫一扫登录界面标记为14
            startActivityForResult(in, 1);
        } else if (id == R.id.iv_authCode) {  // 刷新
            refreshAuthCode();
        } else if (id == R.id.iv_accType) {
            // Both pickers open only when there are at least two choices; a single choice is
            // applied without asking.
            if (accountTypes.size() <= 1)
                return;
            showAccountTypeDialog(accountTypes);
        } else if (id == R.id.bt_check) {
            if (authCodeTypes.size() <= 1)
                return;
            showAuthCodeTypeDialog(authCodeTypes);
        } else if (id == R.id.tv_clear) {
            accountEdit.setText("");
        }
    }

    /**
     * Delivered on the main thread; the broker is applied to the screen and persisted so that
     * initBrokers restores it on the next visit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent brokersEvent) {
        BrokersInfo mBrokersInfo;
        if ((mBrokersInfo = brokersEvent.getBrokers()) == null) {
            return;
        }
        updateBroker(mBrokersInfo);
        mobileApp.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }


    /**
     * Granted or denied, the login goes on to connectTradeServer; a denial sends fixed placeholder
     * IMEI/IMSI values and empty ICCID and line number instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 122:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeServer(serverAddrs);
                } else {
                    mobileApp.IMEI = "NoPermissionGetIMEI";
                    mobileApp.IMSI = "NoPermissionGetIMSI";
                    mobileApp.ICCID = "";
                    mobileApp.LINENUMBER = "";
                    connectTradeServer(serverAddrs);
                }
                break;
        }
    }

    /**
     * The command password taken from authCodeEdit when the connection succeeds, or the new value
     * from modfiyPwd; it is stored on the basic info after login or after a password change.
     */
    private String commandPwd;

    /**
     * Dispatches network replies by msg.what, and by msg.arg1 inside the 100 case; most failure
     * branches draw a new captcha so the user has to enter a fresh one.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 205:
                // The 205 branch shows a server-failure dialog when the network is up, and only a
                // toast when it is down.
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }

                refreshAuthCode();
                break;
            case 107:
                // In the 107 branch, arg1 1 gets the server-failure dialog, and any other arg1
                // shows msg.obj as a toast only when it is a String.
                dismissLoading();
                if (msg.arg1 == 1) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 100:
                // arg1 0 sends the login with the account and accountType fixed at click time,
                // re-reading the password and command code from the fields.
                if (msg.arg1 == 0) {
                    tradePwd = pwdEdit.getText().toString().trim();
                    commandPwd = authCodeEdit.getText().toString().trim();
                    loginInBackground(account, tradePwd, accountType);
                } else if (msg.arg1 == 1) {
                    // arg1 1 writes safeType, accountType and both passwords onto the basic info
                    // first, because the later SDX and password-change requests read PassWord and
                    // ZJZH from there.
                    dismissLoading();
                    mobileApp.gpAccountInfo.mBasicInfo.safeType = safeType;   // 记录登录时的安全方式到对象中
                    mobileApp.gpAccountInfo.mBasicInfo.accountType = accountType;   // 记录登录时的账号类型到对象中
                    mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;//认证口令
                    // With SDX enabled, a non-empty AccountHint is shown first and its button
                    // leads on to showRiskDialog; otherwise, or without SDX, doLogin runs
                    // directly.
                    if (app.gpSdxEnable) {//风险控制登录
                        String alertInfo = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(alertInfo)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", alertInfo);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
                            dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton item) {
                                    dialogFragment.dismiss();
                                    // 提示风险
                                    showRiskDialog();
                                }
                            });
                            dialogFragment.show(getFragmentManager(), "accounthint");
                        } else {
                            doLogin();
                        }
                    } else {//登录，跳转
                        doLogin();
                    }

                } else if (msg.arg1 == 25) {
                    // arg1 25 follows a successful modifyPassword from doLogin's forced change:
                    // the new command password is kept and the login is completed here.
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                    mobileApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                } else if (msg.arg1 == 36) {
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
                    // Each row is selected with getNumber(i) before its fields are read by numeric
                    // id; questions are numbered from 1, so the first title reads "1、" followed by
                    // the question text.
                    RecordSet set = (RecordSet) msg.obj;
                    riskQuestions.clear();
                    int count = set.getCount();
                    for (int i = 0; i < count; i++) {
                        set.getNumber(i);
                        int questNo = set.getLength(682);
                        String askText = set.getText(685);

                        RiskCheckData data = new RiskCheckData();
                        data.questNo = questNo;
                        data.orderNum = i + 1;
                        data.title = data.orderNum + "、" + askText;
                        riskQuestions.add(data);
                    }
                    requestRiskQuestions(protocolIndex);
                } else if (msg.arg1 == 37) {
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
                    // Each answer is attached to the question whose number matches the field read
                    // with id 682; answers with no matching question are dropped.
                    RecordSet set = (RecordSet) msg.obj;
                    int count = set.getCount();
                    for (int i = 0; i < count; i++) {
                        set.getNumber(i);
                        String answText = set.getText(687);
                        RiskCheckData data = RiskCheckData.getDataFromQuestNo(set.getLength(682), riskQuestions);
                        if (data != null) {
                            data.chooseItem.add(answText);
                        }
                    }
                    requestRiskAnswers(protocolIndex);
                } else if (msg.arg1 == 39) {
                    DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
                    // Opens RiskCheckActivity with the paper title, protocolIndex and the
                    // collected questions; riskQuestions is an ArrayList, so the Serializable cast
                    // holds.
                    RecordSet set = (RecordSet) msg.obj;
                    String paperTitle = set.getText(693);
                    try {
                        Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("paper_title", paperTitle);
                        bundle.putString("protical_index", protocolIndex);
                        bundle.putInt("from_where", 2);//股票
                        bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                        intent.putExtras(bundle);
                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                break;
            case 102:
                // In the 102 branch, a machine-binding message with broker setting 34 switches
                // safeType to 1 and retries the login while loading stays up; the safeType != 1
                // check allows only one retry.
                if (msg.obj instanceof String) {
                    String result = (String) msg.obj;
                    if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
                            && result.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginInBackground(account, tradePwd, accountType);
                        break;
                    }
                    dismissLoading();
                    // A connection-failure text shows the dialog and skips the captcha refresh;
                    // any other String text is not displayed here.
                    if (result.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        break;
                    }
                }
                refreshAuthCode();
                break;
        }
    }

    /**
     * Preselects the entry whose type equals safeType (the last match wins, with 0 as the
     * default). A choice is saved under auth_code_gp for updateAuthCodeView. Type 0 switches to a
     * plain numeric captcha with a new image; any other type switches to hidden numeric input with
     * the field cleared.
     */
    private void showAuthCodeTypeDialog(SparseArray<TypeItem> items) {
        String[] s = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == safeType) {
                index = i;
            }
            s[i] = items.get(i).name;
        }

        MultiFunctionDialog accountDialog = new MultiFunctionDialog(getActivity());
        accountDialog.showListWithSelection(s, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                mobileApp.spUtils.putInt("auth_code_gp", items.get(position).type);
                safeType = items.get(position).type;

                if (items.get(position).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                checkButton.setText(text);
            }
        });
        accountDialog.show();
    }

    /**
     * Preselects the current accountType, saves the choice under account_type_gp for
     * initAccountTypes, and updates the label, where type 7 gets the customer-number text and all
     * others the fund-account text.
     */
    private void showAccountTypeDialog(SparseArray<TypeItem> items) {
        String[] s = new String[items.size()];
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == accountType) {
                index = i;
            }
            s[i] = items.get(i).name;

        }
        MultiFunctionDialog accountDialog = new MultiFunctionDialog(getActivity());
        accountDialog.showListWithSelection(s, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                mobileApp.spUtils.putInt("account_type_gp", items.get(position).type);
                accountType = items.get(position).type;

                if (items.get(position).type == 7) {
                    // 客户号
                    accountTypeView.setText("账户类型(客户号)");
                } else {
                    // 资金账号
                    accountTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        accountDialog.show();
    }

    /**
     * 0 means captcha, checked locally; 4 sends the authCodeEdit text as safePwd; the 102
     * machine-binding retry sets 1. updateAuthCodeView or the auth picker sets it before login.
     */
    private int safeType;

    /**
     * Sends the request through CallbackUtil so the IP and MAC lookups and the network call stay
     * off the calling thread; the reply still arrives through the handler.
     */
    public void loginInBackground(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendLoginRequest(account, pwd, type, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the request from the arguments, the stored phone, device identifiers gathered in
     * onClick, the spinner's yybCode and fileVersion from initAccountTypes; att and market are
     * always 0. After sending, the whole bean is stored as JSON under gplogin_info.
     */
    private void sendLoginRequest(String account, String tradePwd, int accountType, String ipAddress) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean requestBean = new TradeLoginBean();
        requestBean.type = accountType;
        requestBean.att = 0;//交易时间段
        requestBean.market = 0;//上海市场
        requestBean.account = account;
        requestBean.tradePwd = tradePwd;
        requestBean.phone = mobileApp.spUtils.getString2("phone");
        requestBean.ip = ipAddress;
        requestBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        requestBean.imei = mobileApp.IMEI;
        requestBean.imsi = mobileApp.IMSI;
        requestBean.iccid = app.ICCID;
        requestBean.lineNumber = app.LINENUMBER;
        requestBean.version = "V5.4.0.63(20210309)";
        requestBean.code_yyb = mobileApp.yybCode;
        requestBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only safeType 4 sends the typed code; every other mode sends an empty safePwd.
        if (safeType == 4) {
            requestBean.safeType = safeType;
            requestBean.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            requestBean.safeType = safeType;
            requestBean.safePwd = "";
        }
        requestBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(requestBean);
        mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(requestBean));
    }

    /**
     * Stays silent while the address picker is open, so a failed connect to a newly chosen address
     * does not stack dialogs; any dialog already showing is replaced, and OK opens the address
     * picker.
     */
    private void showErrorDialog(String errorMsg) {
        if (addrSelecting) {
            // 正在选择地址，不弹出框
            return;
        }
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
                dialog.dismiss();
                dialog = null;
            }
            dialog = new DialogUtils(context, "提示", errorMsg, null, true);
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
            DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
        }
    }

    private DialogUtils dialog;
    private boolean addrSelecting;

    /**
     * Lists the saved addresses using the token at index 2 of each '|'-separated entry, marks and
     * preselects the one exactly equal to the current gpAddress, and connects to a single chosen
     * address. Nothing is shown when the list is null or empty, and closing the picker resets
     * addrSelecting.
     */
    private void showAddressDialog() {
        final List<String> addrs = mobileApp.spUtils.getStringList("addr_trade_gp");
        String trage = mobileApp.mConnectAddress.gpAddress;
        if (addrs != null && addrs.size() >= 1) {
            List<String> addrss = new ArrayList<String>();
            int index = 0;
            int i = 0;
            for (String addr : addrs) {
                String text = StringUtils.extractToken(addr, 2, '|');
                if (TextUtils.equals(addr, trage)) {
                    index = i;
                    text += " (当前连接服务器)";
                }
                addrss.add(text);
                i++;
            }
            addrSelecting = true;
            SingleChoiceDialog showDialog = new SingleChoiceDialog(context);
            showDialog.setDialogTitle("选择交易服务器");
            showDialog.setData(addrss, index, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String selected, int index) {
                    List<String> list = new ArrayList<>();
                    list.add(addrs.get(index));
                    DebugLog.logInfo("address==选择==>" + list.get(0));
                    connectTradeServer(list);
                    addrSelecting = false;//更换地址成功
                }
            });
            showDialog.setOnDismissListener(d -> addrSelecting = false);
            showDialog.show();
        }
    }

    /**
     * The confirm action hands the inflated view to modfiyPwd, which reads the three password
     * fields from it.
     */
    private void showModifyPwdDialog() {
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        final MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(getActivity());
        multiFunctionDialog.setDialogTitle("修改口令");
        multiFunctionDialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int position) {
                modfiyPwd(dialogView);
            }
        });
        multiFunctionDialog.show();
    }

    /**
     * 保存选择的营业部索引
     */
    private void saveBusinessCode() {

        // yybIndex is -1 unless the adapter has drawn a selected row, so -1 can be stored and
        // later passed to setSelection.
        if (needBusinessCode == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);
        }

    }

    /**
     * Saves the account, rewrites the saved-account slots, starts the heartbeat on its own thread,
     * posts LoginEvent(2, 3), records the time and business code, then finishes the host activity.
     */
    private void onLoginSuccess() {
        mobileApp.spUtils.putEncryptedString("account_gp", account);
        removeSavedAccount();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mobileApp.mTradegpNet.startHeartbeat();
            }
        }).start();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * Scans slots GP_Account0..COUNTGP, removes the first whose accName equals account, then saves
     * it anew in a higher slot. Example: with COUNTGP 2 and the account in slot 1, slot 1 is
     * removed, the account is saved as slot 3, and 3 is stored as GPACCOUNTVELUE.
     */
    private void removeSavedAccount() {
        for (int i = 0; i < mobileApp.COUNTGP + 1; i++) {
            Account account1 = AccountStore.loadAccount(gson, accountStore, "GP_Account" + i);
            if (account1 != null) {
                if (TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "GP_Account" + i).accName, account)) {
                    AccountStore.removeAccount(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        saveAccountInfo();
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
    }

    /**
     * 保存当前登录的账号及股东账号
     */
    private void saveAccountInfo() {
        // The counter is raised first, so the new entry always goes into a slot number one past
        // any used before.
        mobileApp.COUNTGP++;
        Account savedAccount = new Account();
        savedAccount.accName = account;
        savedAccount.accPwd = tradePwd;
        // Each stock holder entry from gdzhList is stored as a Shares item with the account.
        for (AccountInfo.StockHolderInfo info : mobileApp.gpAccountInfo.gdzhList) {
            String gdzh = info.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            savedAccount.lst.add(shares);
        }
        AccountStore.saveAccount(savedAccount, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }

    /**
     * Requires the old, new and confirm fields to be filled and the new and confirm fields to
     * match; commandPwd is set before the request so the arg1 25 reply records the new value. Type
     * 4 is the password type sent.
     */
    public void modfiyPwd(View dialogView) {
        EditText et_old_pwd_modfiy = dialogView.findViewById(R.id.et_pwd);
        EditText et_pwd_modfiy = dialogView.findViewById(R.id.et_newPwd);
        EditText et_surepwd_modfiy = dialogView.findViewById(R.id.et_confirmPwd);
        String oldpwd = et_old_pwd_modfiy.getText().toString().trim();
        if (TextUtils.isEmpty(oldpwd)) {
            showToast("请输入原密码");
            return;
        }
        String modifyPwd = et_pwd_modfiy.getText().toString().trim();
        if (TextUtils.isEmpty(modifyPwd)) {
            showToast("请输入新密码");
            return;
        }
        String surePwd = et_surepwd_modfiy.getText().toString().trim();
        if (TextUtils.isEmpty(surePwd)) {
            showToast("请输入确认密码");
            return;
        }

        if (!TextUtils.equals(modifyPwd, surePwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = modifyPwd;
        modifyPassword(oldpwd, modifyPwd, 4);
    }

    /**
     * 修改密码
     */
    private void modifyPassword(String pwd, String newPwd, int type) {
        // Uses the ZJZH and PassWord saved on the basic info by the arg1 1 login branch, together
        // with the old and new values typed by the user.
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean mModfiyPwdBean = new ModfiyPwdBean();
        mModfiyPwdBean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        mModfiyPwdBean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        mModfiyPwdBean.pwd = pwd;
        mModfiyPwdBean.newPwd = newPwd;
        mModfiyPwdBean.pwdType = type;

        mobileApp.mTradegpNet.changePassword(mModfiyPwdBean);
    }

    /**
     * 登录日期
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Records the local time as text under login_time_gp, written each time a login completes.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String loginTime = format.format(new Date());
        DebugLog.logError("当前时间：" + loginTime);
        mobileApp.spUtils.putEncryptedString("login_time_gp", "" + loginTime);
    }

    /**
     * 更新选择的券商
     *
     * @param info
     */
    private void updateBroker(BrokersInfo info) {
        // Loads the icon named "appicon_" plus qsdm from mipmap, with the default icon when the
        // lookup returns 0. It then merges matching addresses from the saved addr_list and the
        // bundled brokers.cfg, stores them, re-filters serverAddrs and reloads the trade
        // configuration and account types.
        brokerNameView.setText(info.qsName);
        mobileApp.mBrokersInfo = info;//券商代码与名称
        String imgName = "appicon_" + info.qsdm;
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(LOG_TAG, "imgId:" + imgId);
        brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

        // A HashSet drops addresses present in both sources but does not keep their order, so the
        // stored list order can differ between runs.
        Set<String> addressList = new HashSet<String>();

        String serverAddrList = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(serverAddrList)) {
            DebugLog.logInfo(LOG_TAG, "serverAddrList=" + serverAddrList);
            // The count of '|' characters sets the upper bound of addrN keys tried; the loop also
            // stops at the first missing key. Only entries containing the broker name and lacking
            // "期权" are kept.
            int addrNum = countOccurrences(serverAddrList, "|");
            for (int i = 1; i <= addrNum; i++) {
                String addr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                }
                if (addr.contains(info.qsName) && addr.contains("期权") == false) {
                    DebugLog.logInfo(LOG_TAG, "serveraddr:" + addr);
                    addressList.add(addr);
                }
            }
        }

        IniFile ini = new IniFile();
        // The bundled asset list is read every time, so brokers with no saved addr_list still get
        // addresses.
        ini.parse(ini.readAsset(context, "brokers.cfg"));
        String addrList = ini.getValue("addr_list", "add", "");
        DebugLog.logInfo(LOG_TAG, "addrList=" + addrList);
        int num = countOccurrences(addrList, "|");

        for (int i = 1; i <= num; i++) {
            String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            }
            if (addr.contains(info.qsName) && addr.contains("期权") == false) {
                DebugLog.logInfo(LOG_TAG, "localaddr:" + addr);
                addressList.add(addr);
            }
        }
        List<String> addrs = new ArrayList<String>();
        addrs.addAll(addressList);
        for (String addr : addrs) {
            DebugLog.logInfo(LOG_TAG, "Final addr--->" + addr);
        }
        mobileApp.spUtils.putStringList(addrs, "addr_trade_gp");
        serverAddrs = filterAddrs(addrs, mobileApp.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(LOG_TAG, "读取配置文件:trade_server" + info.qsdm + ".ini");
        // The broker's configuration is reset before tradeCfg is re-read, so initAccountTypes sees
        // the new broker's types.
        mobileApp.resetConfigurationFile();

        tradeCfg = mobileApp.getTradeCfg();    // 重新读取配置文件
        initAccountTypes();
    }


    /**
     * Counts matches of key, restarting each search one character past the previous match; -2 only
     * marks the first pass so that search starts at 0. Example: "a|b|c" finds '|' at 1, then at 3,
     * then none from 4, returning 2.
     */
    private int countOccurrences(String search, String key) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            if (index == -2) index = -1;
            index = search.indexOf(key, ++index);
            if (index != -1) {
                count++;
            } else break;
        }
        return count;
    }

    /**
     * Splits the "|"-separated account and safety type lists; each entry is comma-separated, with
     * the name at token 1 and the type at index 2 for account types and at index 3 for safety
     * types. An empty setting still splits into one empty entry, so accountTypes.get(0) exists. It
     * also sets fileVersion for the login request.
     */
    private void initAccountTypes() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String type = tradeCfg.getValue("login", "账号类型", "");
        String auth = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");
        String[] types = type.split("\\|");
        accountTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < types.length; i++) {
                TypeItem item = new TypeItem();
                item.name = StringUtils.extractToken(types[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(types[i], 2, ',');
                StringUtils.parseIntAtIndex(types[i], 3, ',');
                accountTypes.put(i, item);
            }
        }
        // A saved account type wins; otherwise the first configured type is used.
        int lastS = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (lastS == -1) {
            lastS = accountTypes.get(0).type;
        }
        if (lastS == 7) {
            accountTypeView.setText("账户类型(客户号)");
        } else {
            accountTypeView.setText("账户类型(资金账号)");
        }
        accountType = lastS;

        String[] auths = auth.split("\\|");
        authCodeTypes.clear();
        if (types.length > 0) {
            for (int i = 0; i < auths.length; i++) {
                TypeItem item = new TypeItem();
                item.name = StringUtils.extractToken(auths[i], 1, ',');
                item.type = StringUtils.parseIntAtIndex(auths[i], 3, ',');
                StringUtils.parseIntAtIndex(auths[i], 2, ',');
                authCodeTypes.put(i, item);
            }
        }
        // The safety mode view is updated before initYybSpinner sets up the spinner.
        updateAuthCodeView();

        initYybSpinner();
    }

    /**
     * With a single safety type that type is forced and the picker button is hidden only for
     * captcha. With several types the saved choice, or the first type, labels the button; a saved
     * type missing from the list leaves the label unchanged. safeType is assigned last.
     */
    private void updateAuthCodeView() {
        int authSize = authCodeTypes.size();
        if (authSize > 0) {
            int lastAuth = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (lastAuth == -1) {
                lastAuth = authCodeTypes.get(0).type;
            }
            if (authCodeTypes.size() == 1) {
                lastAuth = authCodeTypes.get(0).type;
                if (authCodeTypes.get(0).type == 0) {
                    authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    checkButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
                    checkButton.setText(authCodeTypes.get(0).name);

                }

            } else {
                for (int i = 0; i < authCodeTypes.size(); i++) {
                    if (authCodeTypes.get(i).type == lastAuth) {
                        checkButton.setText(authCodeTypes.get(i).name);
                        break;
                    }
                }
                if (lastAuth == 0) {
                    authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    checkButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
            }

            safeType = lastAuth;

        }
    }

    /**
     * Shows the spinner only when the configuration flag equals "yes". It fills depCodes from
     * dep1..depN, keeping token 1 as the name and the integer at index 3 as the sign; empty
     * entries stay null and show as blank rows.
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String businesFlag = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(businesFlag, "yes")) {
            needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }
        if (needBusinessCode == 1) {
            yybLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = mobileApp.getTradZtMIniFile();
            int depCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            int i = 0;
            depCodes = new String[depCount];
            while (i < depCount) {
                int index = i + 1;
                String code = zhongtaiIni.getValue("trade_zhongtai", "dep" + index, "");
                if (code.length() > 0) {
                    String depName = StringUtils.extractToken(code, 1, ',');
                    int depSign = StringUtils.parseIntAtIndex(code, 3, ',');
                    depCodes[i] = depName + "," + depSign;
                }

                i = index;
            }
            yybAdapter = new YybAdapter();
            yybSpinner.setAdapter(yybAdapter);
            // Restoring the saved index makes the adapter draw that row, which writes yybCode and
            // yybIndex.
            yybSpinner.setSelection(getBusinessCode());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }


}
