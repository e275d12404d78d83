/*
 * Drives the stock-trading login screen. It loads broker, account-type, security-option and branch
 * settings from ini files and preferences into the views. On the login button it validates input,
 * gathers phone-state identifiers and connects to a trade server address. Results come back
 * through handleResultMessage: on arg1 0 of message 100 it sends the login bean, and on arg1 1 it
 * stores the session details, may show account-hint and risk dialogs, and reaches loginByType,
 * which either forces a command-password change (confirmed as arg1 25) or calls onLoginSuccess to
 * persist the account, start the heartbeat and finish the activity. The fields account, tradePwd,
 * commandPwd, safeType and accountType carry state between these steps, and serverAddrs is rebuilt
 * whenever the broker changes.
 */
package com.sellalia.ui.wukuang.login;

import android.Manifest;
import android.annotation.SuppressLint;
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
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.sdx.RiskCheckActivity;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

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
 * Acts as the click listener for most views on the screen; onClick dispatches on the view id.
 */
public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

    protected IniFile ztIniFile;
    /**
     * Static, so the branch list is shared by all instances of this fragment; initYybSpinner
     * refills it and YybAdapter reads it, and a config entry with an empty value leaves its slot
     * null.
     */
    private static String[] yybList = null;
    private YybAdapter yybAdapter = null;
    /**
     * Set to 1 by initYybSpinner when the trade config asks for a branch, otherwise -1;
     * saveBusinessCode persists the branch index only when it is 1.
     */
    private int busineesType = -1;
    private String yybCodeText = "";
    /**
     * Position of the selected branch, recorded by YybAdapter.getView when it draws the selected
     * row; it stays -1 until then.
     */
    private int yybIndex = -1;
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    public PreferenceHelper accountStore;
    public Gson gson = new Gson();
    /**
     * Read from the LoginAuthCode section in findViews; a value of 1 shows the local captcha row
     * and turns on its check in validateInput.
     */
    private int authCodeMode = -1;
    /**
     * Type of the chosen security option. 0 selects the local captcha, 4 makes sendTradeLogin send
     * the typed code as safePwd, and handleResultMessage may switch it to 1 for a retry.
     */
    private int safeType;
    /**
     * account holds the unmasked account used to log in and to save the account; tradePwd and
     * commandPwd are copied into gpAccountInfo once login succeeds.
     */
    private String account, tradePwd, commandPwd;
    private IniFile tradeCfg = null;
    /**
     * Both arrays are keyed 0..n-1 in config order, so get(i) in the dialog loops follows the
     * order of the config entries.
     */
    private SparseArray<LoginOption> accTypeOptions = new SparseArray<>();
    private SparseArray<LoginOption> authOptions = new SparseArray<>();
    private Button btnCheck;
    private Spinner yybSpinner;
    private EditText etUser, etPwd, etAuthCode;
    private TextView tvTitle, tvBack, tvBroker, tvAccType, tvMinute, tvClear;
    private ImageView ivBrokerIcon, ivUser, ivYyb, ivAuthCode;
    private Button btnLogin;
    private LinearLayout minuteLayout;
    private RelativeLayout yybLayout, authCodeLayout;
    private DialogUtils dialogUtils;
    private int accountType;
    /**
     * Addresses handed to connectTradeServer: either the single address matching the last chosen
     * server or the whole list, as decided by filterAddresses.
     */
    private List<String> serverAddrs = null;
    private QlMobileApp mobileApp = null;
    private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
    /**
     * Last generated captcha text, compared with the typed code in validateInput.
     */
    private String authCodeValue;
    LoginProgressPopup progressPopup;
    /**
     * True while the server chooser is open; showErrorDialog does nothing in that state, so a
     * failure does not stack a second dialog over the chooser.
     */
    private boolean addressDialogShowing;
    /**
     * The real account behind the masked text in etUser; both the login click and the account
     * picker result rely on it.
     */
    private String last_zjzh;

    @Override
    public int getLayoutId() {
        // Assigns iniFile and mobileApp, which findViews reads, so this must run before findViews.
        iniFile = (mobileApp = app).getMIniFile();
        // With the SmsSwitch flag on and no stored phone, the auth code screen opens first; a
        // cancelled result there finishes the host activity through onActivityResult.
        if ((iniFile.getInt("SmsSwitch", "switch", 0) == 1) && TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // updateBroker, reached from initBrokers when a broker is restored, already parses the
        // options; this call also covers the paths where no broker is restored.
        initBrokers();
        loadAccountOptions();
        tvTitle.setText(R.string.ql_gp_trade_login);
        // The field shows a masked form of the saved account, while last_zjzh keeps the full value
        // for login.
        String gpAccount = app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(gpAccount)) {
            last_zjzh = gpAccount;
            etUser.setText(StringUtils.maskMiddle(last_zjzh));
            etUser.setSelection(etUser.getText().toString().trim().length());
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshAuthCode();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A stored popup choice overrides the app-wide ProgressTimeGP default and is copied back
        // into it, so both agree.
        String time = mobileApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(time)) {
            tvMinute.setText((time + "分钟"));
            mobileApp.ProgressTimeGP = time;
        } else {
            tvMinute.setText((mobileApp.ProgressTimeGP + "分钟"));
        }

        List<String> addressList = mobileApp.spUtils.getStringList("addr_trade_gp");
        String prev = mobileApp.spUtils.getString2("select_addr_trade_gp");
        // Narrows the saved address list to the previously chosen server when that server is still
        // in the list.
        serverAddrs = filterAddresses(addressList, prev);
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here because initAdapter and validateInput test authCodeMode once the views exist.
        authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
        tvTitle = rootView.findViewById(R.id.tv_title);
        tvBack = rootView.findViewById(R.id.tv_back);
        tvBroker = rootView.findViewById(R.id.tv_qs);
        ivBrokerIcon = rootView.findViewById(R.id.iv_qsicon);
        etUser = rootView.findViewById(R.id.et_user);
        etPwd = rootView.findViewById(R.id.et_pwd);
        tvAccType = rootView.findViewById(R.id.tv_type);
        btnLogin = rootView.findViewById(R.id.btn_login_trade);
        minuteLayout = rootView.findViewById(R.id.layout_logingp_on);
        tvMinute = ((TextView) rootView.findViewById(R.id.tv_logingp_minute));
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView tvYyb = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        ivYyb = rootView.findViewById(R.id.iv_yyb2);
        ivUser = rootView.findViewById(R.id.iv_user);
        etAuthCode = rootView.findViewById(R.id.et_authCode);
        ivAuthCode = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        tvClear = rootView.findViewById(R.id.tv_clear);
        accountStore = PreferenceHelper.getInstance(getActivity());
        // Restores the counter of saved stock accounts that saveGpAccount uses to number its
        // storage keys.
        mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
        btnCheck = rootView.findViewById(R.id.bt_check);
        etUser.addTextChangedListener(userTextWatcher);
        bindClickListeners();
    }

    public void initBrokers() {

        // The broker picker is wired up only when the login config has qsdm 0; a missing key
        // yields -1 and the method returns at once.
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }

        // A stored broker code of 0 counts as no broker chosen.
        if (mobileApp.spUtils.getInt("brokers_code") != 0) {
            mobileApp.mBrokersInfo = new BrokersInfo();
            mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
            mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
            updateBroker(mobileApp.mBrokersInfo);
        } else {
            tvBroker.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        // The account row opens the broker picker only while no broker info exists or the trade
        // session is not logged in.
        if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }

    TextWatcher userTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the clear button only while the account field has text.
            if (s.length() > 0) {
                tvClear.setVisibility(View.VISIBLE);
            } else {
                tvClear.setVisibility(View.GONE);
            }
        }
    };

    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.rl_account:
                    // The picked broker comes back as a BrokersEvent, which onEvent handles.
                    startActivity(new Intent(context, QLSelectBrokersActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    protected void bindClickListeners() {
        tvBack.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        minuteLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        ivYyb.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivUser.setOnClickListener(this);
        ivAuthCode.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        btnCheck.setOnClickListener(this);
        tvClear.setOnClickListener(this);
    }

    /**
     * The app builds its trade connection from addressList, and this fragment then waits for
     * results on its handler.
     */
    private void connectTradeServer(List<String> addressList) {
        // Clears the chooser flag so that errors from this attempt can show their dialog again.
        addressDialogShowing = false;
        showLoading("登录中，请稍侯...");
        mobileApp.initGpTradeNet(addressList);
        // A null connection after init means no usable address, so the loading view is closed and
        // nothing is sent.
        if (mobileApp.mTradegpNet == null) {
            showToast("无股票交易连接地址");
            dismissLoading();
            return;
        }
        // Points the connection's messages at this fragment's handler so that handleResultMessage
        // sees the results.
        mobileApp.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + mobileApp.mTradegpNet.checkWorker());
        // checkWorker picks the connect call: false uses connectWithVersion, true uses
        // connectTrade.
        if (!mobileApp.mTradegpNet.checkWorker()) {
            mobileApp.mTradegpNet.connectWithVersion();
        } else {
            mobileApp.mTradegpNet.connectTrade("20090514.01");
        }
    }

    /**
     * Shows a prompt whose OK button opens the server chooser; a prompt already showing is closed
     * and replaced, so at most one exists at a time.
     */
    private void showErrorDialog(String msg) {
        if (addressDialogShowing) return;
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
                    showServerAddressChooser();
                    dialogUtils.dismiss();
                }
            });
            dialogUtils.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }

    /**
     * Lists the saved addresses by their second '|' token and reconnects using only the address
     * the user picks.
     */
    private void showServerAddressChooser() {
        List<String> addrsZj = mobileApp.spUtils.getStringList("addr_trade_gp");
        List<String> allAddrs = addrsZj;
        String curAddr = mobileApp.mConnectAddress.gpAddress;
        if (allAddrs != null && allAddrs.size() >= 1) {
            List<String> showList = new ArrayList<>();
            int j = 0, currPos = 0;
            for (String addrZj : allAddrs) {
                String item = StringUtils.extractToken(addrZj, 2, '|');
                // The current server is found by exact string equality with the connected address
                // and gets a suffix; with no match the first row is preselected.
                if (TextUtils.equals(addrZj, curAddr)) {
                    item += " (当前连接服务器)";
                    currPos = j;
                }
                showList.add(item);
                j++;
            }
            addressDialogShowing = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(context);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(showList, currPos, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String key, int pos) {
                    List<String> newAddrs = new ArrayList<String>();
                    // allAddrs has the same order as showList, so the chosen row maps back to its
                    // full address string.
                    String curr = allAddrs.get(pos);
                    newAddrs.add(curr);
                    DebugLog.logInfo("address==选择==>" + newAddrs.get(0));
                    connectTradeServer(newAddrs);
                    addressDialogShowing = false;
                }
            });
            // Dismissing without a choice also clears the flag, so later errors can show again.
            dialog.setOnDismissListener(d -> addressDialogShowing = false);
            dialog.show();
        }
    }

    /**
     * Returns true at once for any security type other than 0; only the local captcha is checked
     * here, and only when authCodeMode is 1.
     */
    private boolean validateInput() {
        if (safeType != 0) {
            return true;
        }
        String userCode = etAuthCode.getText().toString().trim();
        if (authCodeMode == 1) {
            if (userCode.length() < 1) {
                showMessageDialog("请输入验证码!");
                return false;
            }
            // A wrong code redraws the captcha, so each attempt is checked against a new value;
            // for example, typing "4812" against "4821" fails and a fresh code is drawn.
            if (!authCodeValue.equals(userCode)) {
                showMessageDialog("验证码不正确!");
                refreshAuthCode();
                return false;
            }
        }
        return true;
    }

    private void refreshAuthCode() {
        // Draws the same four-character value into the image and keeps it for validateInput.
        authCodeValue = authCodeGenerator.generateCode(4);
        ivAuthCode.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCodeValue));
        authCodeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
        // In debug builds with the captcha option, the field is prefilled with the answer; in
        // other builds it is cleared after each refresh.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                etAuthCode.setText(authCodeValue);
            }
        } else {
            etAuthCode.setText("");
        }
    }

    /**
     * Returns the branch index that saveBusinessCode stored, which becomes the spinner's initial
     * selection.
     */
    private int getBusinessCode() {
        String businessCode = mobileApp.spUtils.getInt("Busines_Code") + "";
        if (!TextUtils.isEmpty(businessCode)) {
            return mobileApp.spUtils.getInt("Busines_Code");
        }
        return 0;
    }

    /**
     * view is the dialog content inflated by showChangePwdDialog; the checks stop at the first
     * empty field or at a mismatch, each with its own toast.
     */
    public void modfiyPwd(final View view) {
        EditText etPwd = view.findViewById(R.id.et_pwd);
        EditText etNewPwd = view.findViewById(R.id.et_newPwd);
        EditText etConfirmPwd = view.findViewById(R.id.et_confirmPwd);
        // 输入原密码
        String pwd = etPwd.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToast("请输入原密码");
            return;
        }
        // 输入新密码
        String newPwd = etNewPwd.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToast("请输入新密码");
            return;
        }
        // 输入确认密码
        String confirmPwd = etConfirmPwd.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToast("请输入确认密码");
            return;
        }
        // 新密码与确认密码不一致
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        // Kept so that the arg1 25 success branch can record the new command password.
        commandPwd = newPwd;
        modifyPassword(pwd, newPwd, 4);

    }

    /**
     * Picks the active security option: the stored "auth_code_gp" value, falling back to the first
     * option's type when none is stored, and forced to that type when there is just one option.
     */
    private void updateAuthCodeView() {
        if (authOptions.size() > 0) {
            int authCode = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (authCode == -1) {
                authCode = authOptions.get(0).type;
            }
            // With a single option, the selector button is hidden for the captcha type and shown
            // with the option's label for any other type.
            if (authOptions.size() == 1) {
                authCode = authOptions.get(0).type;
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
                // With several options, the button label follows the option whose type matches
                // authCode; if none matches, the label is left as it was.
                for (int i = 0; i < authOptions.size(); i++) {
                    if (authOptions.get(i).type == authCode) {
                        btnCheck.setText(authOptions.get(i).label);
                        break;
                    }
                }
                if (authCode == 0) {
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
            // validateInput, sendTradeLogin and the dialogs all read safeType, so the view and
            // this value must stay in step.
            safeType = authCode;
        }
    }

    /**
     * Parses the trade config's login entries into the two option arrays, then refreshes the
     * account-type label, the security view and the branch spinner.
     */
    private void loadAccountOptions() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }

        String tradeAcc = tradeCfg.getValue("login", "账号类型", "");
        String authCode = tradeCfg.getValue("login", "安全方式", "");
        mobileApp.fileVersion = tradeCfg.getValue("base", "ver", "");

        // Entries are '|'-separated with comma fields; for account types, the label is token 1 and
        // the type is field 2. Because String.split returns one element even for an empty string,
        // accTypeOptions always has an entry 0 after this loop.
        String accs[] = tradeAcc.split("\\|");
        if (accs.length > 0) {
            LoginOption option;
            accTypeOptions.clear();
            for (int i = 0; i < accs.length; i++) {
                option = new LoginOption();
                option.label = StringUtils.extractToken(accs[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(accs[i], 2, ',');
                StringUtils.parseIntAtIndex(accs[i], 3, ',');
                accTypeOptions.put(i, option);
            }
        }

        // Without a stored choice, the first configured account type is used.
        int accType = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (accType == -1) {
            accType = accTypeOptions.get(0).type;
        }
        // Type 7 shows the customer-number label; every other type shows the fund-account label.
        if (accType == 7) {
            tvAccType.setText("账户类型(客户号)");
        } else {
            tvAccType.setText("账户类型(资金账号)");
        }
        accountType = accType;

        String auths[] = authCode.split("\\|");
        authOptions.clear();
        if (accs.length > 0) {
            LoginOption option;
            for (int i = 0; i < auths.length; i++) {
                option = new LoginOption();
                option.label = StringUtils.extractToken(auths[i], 1, ',');
                // For security options, the type comes from field 3, not field 2 as for account
                // types.
                option.type = StringUtils.parseIntAtIndex(auths[i], 3, ',');
                StringUtils.parseIntAtIndex(auths[i], 2, ',');
                authOptions.put(i, option);
            }
        }
        // updateAuthCodeView needs authOptions filled, and initYybSpinner needs tradeCfg, so both
        // calls come last.
        updateAuthCodeView();
        initYybSpinner();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the result code first. RESULT_OK matters only for the risk-check request
        // 0x65, while a cancel from any launched screen posts LoginEvent(0, 0) and finishes the
        // activity.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == 0x65) {
                    loginByType();
                }
                break;
            case Activity.RESULT_CANCELED:
                EventBus.getDefault().post(new LoginEvent(0, 0));
                getActivity().finish();
                break;
            // Result 577 carries the account chosen in the account manager; the full value is kept
            // in last_zjzh and the field shows it masked.
            case 577:
                last_zjzh = data.getStringExtra("account_gp_zjzh");
                etUser.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
                etUser.setSelection(etUser.getText().toString().trim().length());
                break;
            default:
                break;
        }
    }

    private void loginByType() {
        // A loginType of "1" in the returned account info requires a command password change
        // before the session is accepted.
        if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();
        } else {
            mobileApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login_trade:
                // Input is checked in order (network, account, password, then validateInput)
                // before any connection is made.
                String userText = etUser.getText().toString().trim();
                tradePwd = etPwd.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                    showMessageDialog("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(userText)) {
                    showToast("输入账户不能为空！");
                    return;
                }
                // Resolves the field text, which may be the masked form of last_zjzh, into the
                // account actually sent.
                account = StringUtils.fallbackIfMasked(userText, last_zjzh);
                if (TextUtils.isEmpty(tradePwd)) {
                    showToast("输入密码不能为空！");
                    return;
                }

                if (!validateInput()) {
                    return;
                }
                // Without READ_PHONE_STATE, the connection is deferred to
                // onRequestPermissionsResult with request code 122; both branches end in
                // connectTradeServer.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                    mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                    mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                    mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                    mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                    connectTradeServer(serverAddrs);
                }
                break;
            case R.id.layout_logingp_on:
                // The chosen minutes are stored under "ProgressTimeGP_progress", which initAdapter
                // reads on the next start.
                progressPopup = new LoginProgressPopup(getActivity(), 1);
                progressPopup.setAnimationStyle(R.style.PopupAnimation);
                if (progressPopup.isShowing()) {
                    progressPopup.dismiss();
                } else {
                    progressPopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    progressPopup.isShowing();
                    progressPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String str) {
                            tvMinute.setText((str + "分钟"));
                            mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", str);
                            mobileApp.ProgressTimeGP = str;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                // The arrow icon just opens the branch spinner's list.
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                Intent mIntent = new Intent(getActivity(), AccountManageActivity.class);
                mIntent.putExtra("from_which_page_account", 14);
                // The chosen account returns with result code 577, which onActivityResult handles.
                startActivityForResult(mIntent, 1);
                break;
            case R.id.iv_authCode:
                refreshAuthCode();
                break;
            case R.id.iv_accType:
                // The selection dialogs open only when there is more than one option to choose
                // from.
                if (accTypeOptions.size() <= 1) {
                    return;
                }
                showAccountTypeDialog(accTypeOptions);
                break;
            case R.id.bt_check:
                if (authOptions.size() <= 1) {
                    return;
                }
                showAuthOptionDialog(authOptions);
                break;
            case R.id.tv_clear:
                etUser.setText("");
                break;
        }
    }

    /**
     * Runs on the main thread, so it can update the views directly; it also persists the broker so
     * that initBrokers can restore it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokers = event.getBrokers();
        if (brokers == null) {
            return;
        }
        updateBroker(brokers);
        mobileApp.spUtils.putInt("brokers_code", brokers.qsdm);
        mobileApp.spUtils.putEncryptedString("brokers_name", brokers.qsName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 122 from the login click is handled; a denied permission still connects,
        // with placeholder identifiers and empty SIM fields.
        if (requestCode != 122) {
            return;
        }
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
    }

    /**
     * One configured choice: the text shown in dialogs and the numeric type that is sent or
     * stored.
     */
    private class LoginOption {
        public String label = "";
        public int type;
    }

    /**
     * Preselects the row whose type equals accountType, or row 0 if none matches; a choice is
     * saved under "account_type_gp", which loadAccountOptions reads back.
     */
    private void showAccountTypeDialog(final SparseArray<LoginOption> options) {
        int curIndex = 0;
        String items[] = new String[options.size()];
        int account = accountType;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == account) {
                curIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, curIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {

                mobileApp.spUtils.putInt("account_type_gp", options.get(pos).type);
                accountType = options.get(pos).type;
                if (options.get(pos).type == 7) {
                    tvAccType.setText("账户类型(客户号)");
                } else {
                    tvAccType.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }

    /**
     * Shows the branch row only when the config value is "yes"; otherwise the row is hidden and no
     * list is built.
     */
    private void initYybSpinner() {
        if (tradeCfg == null) {
            tradeCfg = mobileApp.getTradeCfg();
        }
        String needChooseYYB = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(needChooseYYB, "yes")) {
            busineesType = 1;
        } else {
            busineesType = -1;
        }
        if (busineesType == 1) {
            yybLayout.setVisibility(View.VISIBLE);
        } else {
            yybLayout.setVisibility(View.GONE);
            return;
        }
        ztIniFile = mobileApp.getTradZtMIniFile();
        int depAccount = ztIniFile.getInt("trade_zhongtai", "DepAccount", 0);
        // DepAccount gives the number of dep1..depN keys to read; a key with an empty value leaves
        // its slot null.
        yybList = new String[depAccount];
        String sectionName = "trade_zhongtai";
        for (int i = 0; i < depAccount; i++) {
            String keyName = "dep" + (i + 1);
            String valueName = ztIniFile.getValue(sectionName, keyName, "");
            if (valueName.length() > 0) {
                // Each entry is reduced to "name,code" from token 1 and field 3, so the adapter
                // can split on the comma; for example, a value with name Central and code 101
                // becomes "Central,101".
                String depName = StringUtils.extractToken(valueName, 1, ',');
                int depCode = StringUtils.parseIntAtIndex(valueName, 3, ',');
                yybList[i] = depName + "," + depCode;
            }
        }
        yybAdapter = new YybAdapter();
        yybSpinner.setAdapter(yybAdapter);
        // Restores the saved branch index as the selected position.
        yybSpinner.setSelection(getBusinessCode());

    }

    /**
     * Renders branch names and, as a side effect of drawing, records the selected branch.
     */
    private class YybAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return yybList == null ? 0 : yybList.length;
        }

        @Override
        public Object getItem(int position) {
            // Items are identified by position; getView reads the branch text itself from yybList.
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
                convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null slot renders as an empty name, because splitting "" yields a single empty
            // string.
            String[] split = (yybList[position] == null ? "" : yybList[position]).split(",");
            // Drawing the selected row updates yybIndex and the app's yybCode (the part after the
            // comma), which sendTradeLogin sends and saveBusinessCode saves; this happens only
            // when the spinner draws that row.
            if (position == yybSpinner.getSelectedItemPosition() && yybList[position] != null) {
                yybCodeText = yybList[position];
                yybIndex = position;
                mobileApp.yybCode = split[1];
            }
            holder.text.setText("" + split[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView text;
        }
    }

    /**
     * Persists yybIndex so that getBusinessCode can restore the same spinner position next time.
     */
    private void saveBusinessCode() {
        if (busineesType == 1) {
            mobileApp.spUtils.putInt("Busines_Code", yybIndex);
        }
    }

    /**
     * Follows the same pattern as showAccountTypeDialog, but matches on safeType and stores the
     * choice under "auth_code_gp" for updateAuthCodeView.
     */
    private void showAuthOptionDialog(final SparseArray<LoginOption> options) {
        int curIndex = 0;
        String items[] = new String[options.size()];
        int account = safeType;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == account) {
                curIndex = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, curIndex, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
                mobileApp.spUtils.putInt("auth_code_gp", options.get(pos).type);
                safeType = options.get(pos).type;
                // Choosing the captcha type shows the image and draws a new code; any other type
                // hides the image and clears the field for a numeric, password-style code.
                if (options.get(pos).type == 0) {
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

                btnCheck.setText(item);
            }
        });
        dialog.show();
    }

    /**
     * Reads the device IP when the callback runs and passes it, with the credentials, to
     * sendTradeLogin.
     */
    public void loginTrade(final String account, final String tradePwd, final int accountType) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                sendTradeLogin(account, tradePwd, accountType, DeviceInfoUtil.getIpAddress());
            }
        });
    }

    /**
     * Builds the login request from the arguments and from the identifiers gathered at the login
     * click or in the permission result.
     */
    private void sendTradeLogin(String account, String tradePwd, int accountType, String ip) {
        mobileApp.mTradegpNet.setHandler(handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = accountType;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = tradePwd;
        loginBean.phone = mobileApp.spUtils.getString2("phone");

        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginBean.imei = mobileApp.IMEI;
        loginBean.imsi = mobileApp.IMSI;
        loginBean.iccid = mobileApp.ICCID;
        loginBean.lineNumber = mobileApp.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";
        // yybCode is whatever YybAdapter last recorded for the selected branch.
        loginBean.code_yyb = mobileApp.yybCode;
        loginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
        // Only security type 4 sends the typed code; other types send an empty safePwd.
        if (safeType == 4) {
            loginBean.safeType = safeType;
            loginBean.safePwd = etAuthCode.getText().toString().trim();
        } else {
            loginBean.safeType = safeType;
            loginBean.safePwd = "";
        }
        loginBean.fileVersion = mobileApp.fileVersion;
        mobileApp.mTradegpNet.login(loginBean);
        // Saves the whole bean as Gson JSON under "gplogin_info".
        mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginBean));
    }

    @Override
    public void handleResultMessage(Message msg) {
        // Handles results posted to the handler set in connectTradeServer, sendTradeLogin and
        // modifyPassword.
        switch (msg.what) {
            case 107:
                // Message 107 clears the logged-in flag; arg1 1 opens the prompt that leads to the
                // server chooser, and any other arg1 shows a string payload as a toast.
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 == 1) { // 1-连接交易服务器失败
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                }
                // Each failure path draws a new captcha, so the previous code is not checked
                // again.
                refreshAuthCode();
                break;
            case 100:
                switch (msg.arg1) {
                    case 0:
                        // arg1 0 rereads the fields and sends the login; commandPwd takes the
                        // security field's text.
                        tradePwd = etPwd.getText().toString().trim();
                        commandPwd = etAuthCode.getText().toString().trim();
                        loginTrade(account, tradePwd, accountType);
                        break;
                    case 1://登录成功
                        dismissLoading();
                        // These values are stored before any dialog, so a later password change
                        // can read PassWord through modifyPassword.
                        mobileApp.gpAccountInfo.mBasicInfo.safeType = safeType;
                        mobileApp.gpAccountInfo.mBasicInfo.accountType = accountType;
                        mobileApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // With gpSdxEnable, a non-empty AccountHint is shown first and its button
                        // continues to the risk notice; otherwise the flow goes straight to
                        // loginByType.
                        if (app.gpSdxEnable) {
                            String str = app.gpAccountInfo.mBasicInfo.AccountHint;
                            if (!TextUtils.isEmpty(str)) {
                                Bundle bundle = new Bundle();
                                bundle.putString("dialog_content", str);
                                bundle.putString("dialog_button", getString(R.string.ql_ok));
                                SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
                                dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                    @Override
                                    public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                        dialog.dismiss();
                                        showRiskInfoThenLogin();
                                    }
                                });
                                dialog.show(getFragmentManager(), "accounthint");
                            } else {
                                showRiskInfoThenLogin();
                            }
                        } else {
                            loginByType();
                        }
                        break;
                    case 25: //修改密码
                        // arg1 25 follows a password change from showChangePwdDialog; the new
                        // command password replaces the one recorded at login.
                        showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                        mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                        // 登陆成功
                        mobileApp.isGpLogin = true;
                        onLoginSuccess();
                        // 记录登录时间
                        saveLoginTime();
                        // 记录营业部选择项
                        saveBusinessCode();
                        getActivity().finish();
                        break;
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String msgStr = (String) msg.obj;
                    // When the configured qsdm is 34 and the message contains the machine-binding
                    // text, the login is resent once with security type 1; since safeType is then
                    // 1, the same message does not trigger another retry.
                    if ((app.getMIniFile().getInt("login", "qsdm", 0) == 34) && msgStr.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;
                        loginTrade(account, tradePwd, accountType);
                        return;
                    }
                    dismissLoading();
                    // A connection-failure text opens the server prompt; other texts go to a
                    // message dialog unless the prompt is already showing.
                    if (msgStr.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshAuthCode();
                break;
            case 205:
                dismissLoading();
                // Message 205 shows the server prompt when the network is up, and only a toast
                // when it is down.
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

    /**
     * Marks the session logged in, saves the account both as the last used account and in the
     * numbered store, notifies listeners with LoginEvent(2, 3) and closes the activity.
     */
    private void onLoginSuccess() {

        mobileApp.isGpLogin = true;
        mobileApp.spUtils.putEncryptedString("account_gp", account);
        saveGpAccount();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        // The heartbeat is started on a new thread, not on the calling thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }

    /**
     * 记录登录时间
     */
    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        //格式化当前系统时间
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateTime = formatter.format(new Date());
        DebugLog.logError("当前时间：" + dateTime);

        // Stored in yyyy-MM-dd HH:mm:ss form under "login_time_gp".
        mobileApp.spUtils.putEncryptedString("login_time_gp", dateTime + "");
    }

    /**
     * Applies a broker: shows its name and icon, rebuilds the address list for it, then reloads
     * the broker's trade config and options.
     */
    private void updateBroker(BrokersInfo info) {
        tvBroker.setText(info.qsName);
        mobileApp.mBrokersInfo = info;
        String imgName = "appicon_" + info.qsdm;
        // Icons are looked up by the name appicon_<qsdm>; for qsdm 34 that is appicon_34, and the
        // default login icon is used when no such mipmap exists.
        int imgId = getResources().getIdentifier(imgName, "mipmap", context.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId != 0) {
            ivBrokerIcon.setImageResource(imgId);
        } else {
            ivBrokerIcon.setImageResource(R.mipmap.login_icon);
        }

        Set<String> set = new HashSet<>();
        String str = mobileApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(str)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + str);
            // The number of '|' separators sets how many addrN fields are tried; the loop stops
            // early at the first missing one.
            int count = countOccurrences(str, "|");
            for (int i = 1; i <= count; i++) {
                String curr = StringUtils.extractField(str, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(curr)) {
                    break;
                }
                // Keeps addresses that mention the broker's name and do not contain "期权"; the set
                // removes duplicates between the preferences and the asset file.
                if (curr.contains(info.qsName) && !curr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + curr);
                    set.add(curr);
                }
            }
        }

        String tradeServerName = "brokers.cfg";
        IniFile iniFile = new IniFile();
        // Addresses from the bundled asset brokers.cfg are merged with the stored ones.
        String text = iniFile.readAsset(context, tradeServerName);
        iniFile.parse(text);
        // 读取本地配置文件
        str = iniFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + str);
        int count = countOccurrences(str, "|");
        for (int i = 1; i <= count; i++) {
            String curr = StringUtils.extractField(str, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(curr)) {
                break;
            } else if (curr.contains(info.qsName) && !curr.contains("期权")) {
                DebugLog.logInfo(TAG, "localaddr:" + curr);
                set.add(curr);
            }
        }
        List<String> tmpList = new ArrayList<>();
        // Copying from a HashSet gives no fixed order, so the saved list's order can differ from
        // the sources.
        tmpList.addAll(set);
        for (String addr : tmpList) {
            DebugLog.logInfo(TAG, "Final addr--->" + addr);
        }
        mobileApp.spUtils.putStringList(tmpList, "addr_trade_gp");
        // Re-applies the last chosen server to the new list.
        serverAddrs = filterAddresses(tmpList, mobileApp.spUtils.getString2("select_addr_trade_gp"));

        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + info.qsdm + ".ini");
        // The trade config is reloaded for the new broker before the options are parsed, so
        // loadAccountOptions reads the new broker's settings.
        mobileApp.resetConfigurationFile();
        tradeCfg = mobileApp.getTradeCfg();
        loadAccountOptions();
    }

    /**
     * Counts matches of key, advancing one character past each hit; for "a|b|c" and "|", the
     * searches find 1 and 3, then -1, giving 2.
     */
    private int countOccurrences(String str, String key) {
        int count = 0;
        int index = -2;
        while (index != -1) {
            // The -2 sentinel only starts the loop; it is turned into -1 so that the first search
            // begins at 0.
            if (index == -2)
                index = -1;
            index = str.indexOf(key, index + 1);
            if (index != -1)
                count++;
        }
        return count;
    }

    /**
     * The dialog's confirm callback passes the inflated layout to modfiyPwd, which reads the three
     * password fields from it.
     */
    private void showChangePwdDialog() {

        View content = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(content, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String txt, int index) {
                modfiyPwd(content);
            }

        });
        dialog.show();
    }

    /**
     * The request carries the logged-in account and its trade password from gpAccountInfo, plus
     * the old and new values; success arrives as message 100 with arg1 25.
     */
    private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
        mobileApp.mTradegpNet.setHandler(handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        bean.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        bean.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        bean.pwd = oldPwd;
        bean.newPwd = newPwd;
        bean.pwdType = pwdType;
        mobileApp.mTradegpNet.changePassword(bean);
    }

    /**
     * Returns a one-element list with the first address containing addrsPrev, or addrsAll itself
     * when addrsPrev is empty or nothing matches; for example, with ["A|1","B|2"] and "B" it
     * returns ["B|2"].
     */
    private List<String> filterAddresses(List<String> addrsAll, String addrsPrev) {

        List<String> ret = new ArrayList<>();
        if (!TextUtils.isEmpty(addrsPrev)) {
            for (String addr : addrsAll) {
                if (addr.contains(addrsPrev)) {
                    ret.add(addr);
                    break;
                }
            }
        }
        if (ret.size() == 0) {
            return addrsAll;
        }
        return ret;
    }

    /**
     * Shows RiskInfo with buttons described by MutualInfo; with no risk text it goes straight to
     * loginByType.
     */
    private void showRiskInfoThenLogin() {
        String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    dialog.dismiss();
                    // Keys "1" and "2" continue the login, "3" and "4" act on QQBIniURL, and any
                    // other key only closes the dialog.
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        loginByType();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // http links open in a viewer; anything else is treated as a comma
                            // list whose second field starts with the protocol index, so "x,3abc"
                            // yields "3".
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            } else {
                                String protocolIndex = url.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle bun = new Bundle();
                                    bun.putString("protical_index", protocolIndex);
                                    bun.putInt("from_where", 2);
                                    intent.putExtras(bun);
                                    // Request 0x65 returns to onActivityResult, where RESULT_OK
                                    // resumes the flow with loginByType.
                                    startActivityForResult(intent, 0x65);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            dialog.show(getFragmentManager(), "riskInfo");
        } else {
            loginByType();
        }
    }

    /**
     * Removes a stored entry with the same account name, then stores the current account under a new index.
     */
    private void saveGpAccount() {
        // Scans keys GP_Account0 to GP_Account<COUNTGP> and removes only the first entry with the
        // same account name.
        for (int i = 0; i < (mobileApp.COUNTGP + 1); i++) {
            if (com.sellalia.utils.AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null) {
                if (TextUtils.equals(com.sellalia.utils.AccountStore.loadAccount(gson, accountStore, "GP_Account" + i).accName, account)) {
                    com.sellalia.utils.AccountStore.removeAccount(accountStore, "GP_Account" + i);
                    break;
                }
            }
        }
        // The new entry gets a fresh index, so indices are not reused; for example, with COUNTGP 2
        // and the account at index 1, index 1 is removed, the account is saved as GP_Account3, and
        // 3 is stored.
        saveAccountToStore();
        int version = mobileApp.COUNTGP;
        mobileApp.spUtils.putInt("GPACCOUNTVELUE", version);
    }

    private void saveAccountToStore() {
        // Increments the counter first, so the new key is the next unused index.
        mobileApp.COUNTGP = mobileApp.COUNTGP + 1;
        //保存账户
        Account ac2 = new Account();
        ac2.accName = account;
        ac2.accPwd = tradePwd;

        // Each shareholder code from the logged-in account info is saved with the account.
        for (AccountInfo.StockHolderInfo holder : mobileApp.gpAccountInfo.gdzhList) {
            String shares = holder.gdzh;
            Shares s = new Shares();
            s.shaName = shares;
            ac2.lst.add(s);
        }
        com.sellalia.utils.AccountStore.saveAccount(ac2, gson, accountStore, "GP_Account" + mobileApp.COUNTGP);
    }
}
