/*
 * Runs the stock-trading login screen. It reads login options from the trade configuration and the
 * chosen broker, collects the account, password and an optional verification code, then connects
 * to a trade server and sends the login request. Replies come back as messages to onMessage. After
 * a connect it starts the login; on failure it shows errors with an offer to switch servers; after
 * a successful login it walks through an account hint, a risk notice, an optional password change
 * and protocol question fetches. Shared state lives in fields such as safeType, accountType,
 * accountName and addressList, and in app-wide values on app and its preferences.
 */
package com.sellalia.ui.fangzheng.login;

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
import android.view.WindowManager;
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
import com.sellalia.common.base.BaseActivity;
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
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.policy.activity.QLPolicyTradeActivity;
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
 * Login screen for the stock trade link. Every network reply reaches this class through the
 * handler that each request method sets on app.mTradegpNet before sending, so onMessage is where
 * each step continues.
 */
public class FangZhengLoginForGPActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = FangZhengLoginForGPActivity.class.getSimpleName();

    private TextView titleView;
    private TextView backView;
    private EditText accountEdit;
    private EditText passwordEdit;
    private TextView accTypeView;
    private Button loginButton;
    private LinearLayout loginPopupLayout;
    private TextView minuteView;

    private ImageView yybArrow;
    private Spinner yybSpinner;
    /**
     * Static, so every instance of this screen shares it and it keeps its value between instances
     * until setupBusinessDept builds a new array. Each non-null entry has the form "name,code". An
     * entry stays null when its config line was empty.
     */
    private  static  String[]  depositNames=null;
    private RelativeLayout yybLayout;
    private ImageView userIcon;
    private EditText authCodeEdit;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    private Button authCheckButton;
    private TextView clearView;
    private TextView brokerNameView;
    private ImageView brokerIcon;

    /**
     * Values for fromPage, needBusinessCode and authMode start at -1 and are set in initParams and
     * setupBusinessDept. fromPage picks where loginSuccess sends the user; authMode 1 turns on the
     * local captcha row.
     */
    private int fromPage = -1;
    private int needBusinessCode = -1;
    private int authMode = -1;

    private IniFile tradeConfig = null;
    protected IniFile tradeZtIni;
    /**
     * Both sparse arrays are keyed by list position 0..n-1, so get(i) in the pickers and in
     * setupAuthMode works as a positional lookup. Each AuthOption holds a label and a numeric code
     * from the trade config.
     */
    private SparseArray<AuthOption> accountTypes = new SparseArray<>();
    private SparseArray<AuthOption> authTypes = new SparseArray<>();
    LoginProgressPopup loginPopup;
    public PreferenceHelper accountSp;
    private QlMobileApp mobileApp;
    /**
     * Filled from the question and answer replies in onMessage. The whole list is then passed to
     * RiskCheckActivity as a Serializable.
     */
    private List<RiskCheckData> riskQuestions = new ArrayList<>();
    /**
     * The first character of the second comma field of QQBIniURL; it is reused by each follow-up
     * protocol query.
     */
    private String protocolIndex;
    /**
     * Server list used for the next connect, narrowed by filterAddresses to the saved selection
     * when that selection matches.
     */
    private List<String> addressList;
    /**
     * True while the server picker is open. showErrorDialog checks it so a connection error does
     * not stack a dialog over the picker.
     */
    private boolean addressSelecting;
    private DialogUtils errorDialog;

    public Gson gson = new Gson();
    private  String yybName = "";
    private  int  businessCode = -1;

    /**
     * Shows the clear button only while the account field holds text; it is attached to
     * accountEdit in initParams.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearView.setVisibility(View.VISIBLE);
            } else {
                clearView.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the config disables screenshots on password screens, FLAG_SECURE keeps this window
        // out of screenshots and screen recordings.
        if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private YybAdapter yybAdapter = null;
    /**
     * The current captcha text compared in checkAuthCode. It is replaced by every refreshAuthCode
     * call.
     */
    private  String authCode;
    /**
     * Chosen security mode. 0 means the local captcha is checked before connecting; 4 makes
     * sendLoginRequest send the typed code as safePwd; it is forced to 1 for the machine-binding
     * retry in onMessage.
     */
    private int safeType;
    private String accountName;
    private String tradePassword;
    /**
     * Holds the full account number while accountEdit shows only the masked form. fallbackIfMasked
     * uses it to recover the real value when the user has not retyped it.
     */
    private    String  zjzhExtra;
    private  String commandPwd;
    private  int accountType;
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
    /**
     * Runs on the main thread when a broker is picked elsewhere. It applies the broker, which also
     * rebuilds the address list and reloads the config, then saves the broker code, and the name
     * encrypted, so initBrokers can restore them next time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo brokersEvent = event.getBrokers();
        if (brokersEvent == null) return;
        applyBrokerInfo(brokersEvent);
        //存储当前登录的券商信息
        app.spUtils.putInt("brokers_code", brokersEvent.qsdm);
        app.spUtils.putEncryptedString("brokers_name", brokersEvent.qsName);
    }

    /**
     * Connects the views to onClick. It depends on initParams having already looked those views
     * up.
     */
    @Override
    protected void initOther() {
        backView.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginPopupLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybArrow.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
        authCheckButton.setOnClickListener(this);
        clearView.setOnClickListener(this);
    }
    /**
     * Acts only when the login section's qsdm is 0; any other value leaves the broker row inert. A
     * saved non-zero broker code is rebuilt into app.mBrokersInfo and applied; otherwise the row
     * prompts the user to choose a broker.
     */
    public void  initBrokers(){
        if (iniFile.getInt("login", "qsdm", -1) != 0)
            return;
        if (app.spUtils.getInt("brokers_code") != 0) {
            app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
            applyBrokerInfo(app.mBrokersInfo);
        } else {
            brokerNameView.setText("请选择券商");
        }
        findViewById(R.id.iv_accType).setOnClickListener(this);
        // The broker row opens the broker list only while no broker is set or the trade login is
        // not active, so a logged-in broker cannot be swapped from here.
        if (app.mBrokersInfo == null || !app.isTradeLogin) {
            findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
        }
    }
    private  View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_account:
                    startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
                    break;
            }
        }
    };
    /**
     * Order matters here. initBrokers may already call loadTradeConfig through applyBrokerInfo,
     * and the second call rebuilds the same lists, which is why both option arrays are cleared
     * before they are refilled.
     */
    @Override
    protected void initListener() {
        initBrokers();
        loadTradeConfig();
		titleView.setText(R.string.ql_gp_trade_login);
    	// Account prefill order: the intent extra, then the saved account_gp. Callers with
    	// fromPage 3 get an empty field instead of the saved account.
    	String zjh = getIntent().getStringExtra("account_gp_zjzh");
		if (TextUtils.isEmpty(zjh)) {
			if (fromPage == 3)
				zjh = "";
			else zjh = app.spUtils.getString2("account_gp");
		}
        zjzhExtra = zjh;
        // The field shows a masked account while zjzhExtra keeps the full one. The cursor is moved
        // to the end of the masked text.
        accountEdit.setText(StringUtils.maskMiddle(zjh));
        accountEdit.setSelection(accountEdit.getText().toString().trim().length());
    	if (authMode == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}

        // A saved keep-alive duration overrides app.ProgressTimeGP and is copied into it.
        // Otherwise the app's current value is only displayed.
        String progressTime = app.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(progressTime)) {
            minuteView.setText(progressTime + "分钟");
            app.ProgressTimeGP = progressTime;
        } else {
            minuteView.setText(app.ProgressTimeGP + "分钟");
        }
        // Starts with the broker's stored server list, narrowed to the saved selection if one of
        // the entries contains it.
        addressList = filterAddresses(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    protected void initParams() {
        // fromPage -1 means no caller hint. authMode defaults to 0 (captcha row hidden) when the
        // LoginAuthCode section is absent.
        fromPage = getIntent().getIntExtra("from_which_page", -1);
        authMode = iniFile.getInt("LoginAuthCode", "authcode", 0);

        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.tv_back);

        brokerNameView  = findViewById(R.id.tv_qs);
        brokerIcon = findViewById(R.id.iv_qsicon);

        accountEdit = findViewById(R.id.et_user);
        passwordEdit = findViewById(R.id.et_pwd);
        accTypeView = findViewById(R.id.tv_type);
        loginButton = findViewById(R.id.btn_login_trade);
        loginPopupLayout = findViewById(R.id.layout_logingp_on);
        minuteView = findViewById(R.id.tv_logingp_minute);
        yybSpinner = findViewById(R.id.spinner_yyb);
        TextView yybView = findViewById(R.id.tv_yyb);

        yybLayout = findViewById(R.id.rl_yyb_code);
        yybArrow = findViewById(R.id.iv_yyb2);
        userIcon = findViewById(R.id.iv_user);
        authCodeEdit = findViewById(R.id.et_authCode);
        authCodeIcon = findViewById(R.id.iv_authCode);
        authCodeLayout = findViewById(R.id.rl_login_authcode);
        clearView = findViewById(R.id.tv_clear);
        accountSp = PreferenceHelper.getInstance(this);
        // Restores how many GP_Account slots have been used. saveGpAccount and addAccountRecord
        // use this count as the highest slot index.
        app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

        authCheckButton = findViewById(R.id.bt_check);

        accountEdit.addTextChangedListener(textWatcher);
        // Forces a masked text password field whatever the layout declares.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // With the SMS switch on and no phone saved, the verification screen opens first with
        // request code 1. If it returns RESULT_CANCELED, onActivityResult closes this screen too.
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1&&TextUtils.isEmpty(app.spUtils.getString2("phone"))) {//没有手机号时先跳转验证页面
            Intent intent = new Intent(this, AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        // This is the layout whose views initParams looks up.
        setContentView(R.layout.ql_activity_login_gp);
        mobileApp = QlMobileApp.getInstance();
    }

    /**
     * One selectable entry from a "|"-separated config list. label is shown in pickers and code is
     * the value stored and sent.
     */
    private class AuthOption{
    	public int code;
    	public String label = "";
	}

    @Override
    protected void initView() {

    }

    /**
     * Feeds the branch spinner from the static depositNames. getItem returns the position, not the
     * name.
     */
    private class YybAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null array, meaning branches were never loaded, gives an empty spinner rather than
            // an exception.
            return depositNames == null ? 0:depositNames.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.nameView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rendering the spinner's selected row also sets yybName, businessCode and app.yybCode,
            // which is the one sent with the login.
            String[] yybArray = (depositNames[position] == null ? "" : depositNames[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && depositNames[position] != null) {
                yybName = depositNames[position];
                businessCode = position;
                app.yybCode = yybArray[1];
            }
            viewHolder.nameView.setText("" + yybArray[0]);
            return convertView;
        }

        public final class ViewHolder {
            public TextView nameView;
        }
    }

    /**
     * Central click handler. The login branch validates input in a fixed order and only then
     * reaches the network; a failed check returns before any connect.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                returnToCaller();
                finish();
                break;
            case R.id.btn_login_trade:
                // Network availability is checked before field content, so an offline user sees
                // the network toast even when the fields are empty.
                String tradeAccount = accountEdit.getText().toString().trim();
                tradePassword = passwordEdit.getText().toString().trim();
                if (!DeviceInfoUtil.isNetworkAvailable(this)) {
                    showToast("请检查网络是否连接!");
                    return;
                }
                if (TextUtils.isEmpty(tradeAccount)) {
                    showToastMessage("输入账户不能为空！");
                    return;
                }
                // If the typed text still equals the masked display, fallbackIfMasked hands back
                // the full account in zjzhExtra, so the real number is sent.
                accountName = StringUtils.fallbackIfMasked(tradeAccount, zjzhExtra);
                if (TextUtils.isEmpty(tradePassword)) {
                    showToastMessage("输入密码不能为空！");
                    return;
                }

                if (!checkAuthCode()){
                    return;
                }
                // Device identifiers need READ_PHONE_STATE. Without it the connect is postponed to
                // onRequestPermissionsResult with request code 122, which connects whether or not
                // the permission is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
                } else {
                    DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                }
                break;
            case R.id.layout_logingp_on:
                // A new popup is created on each click, so isShowing is false here and this branch
                // always shows it. The chosen minutes are saved encrypted and copied to
                // app.ProgressTimeGP.
                loginPopup = new LoginProgressPopup(this, 1);
                loginPopup.setAnimationStyle(R.style.PopupAnimation);
                if (loginPopup.isShowing()) {
                    loginPopup.dismiss();
                } else {
                    loginPopup.showAtLocation(loginPopupLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                    loginPopup.isShowing();
                    loginPopup.setListener(new LoginProgressPopup.OnLoginListener() {
                        @Override
                        public void onLogin(String time) {
                            minuteView.setText(time + "分钟");
                            app.spUtils.putEncryptedString("ProgressTimeGP_progress", time);
                            app.ProgressTimeGP = time;
                        }
                    });
                }
                break;
            case R.id.iv_yyb2:
                yybSpinner.performClick();
                break;
            case R.id.iv_user:
                // Opens the saved-account list. A pick returns result code 577, handled in
                // onActivityResult.
                Intent intent = new Intent(FangZhengLoginForGPActivity.this, AccountManageActivity.class);
                intent.putExtra("from_which_page_account", 14);
                startActivityForResult(intent, 1);
                break;
            case R.id.iv_authCode: {
            	refreshAuthCode();
            	break; }
            case R.id.iv_accType: {
                // With zero or one account type there is nothing to choose, so the tap is ignored;
                // the auth-type button below behaves the same way.
                if (accountTypes.size() <= 1)
                	return;
            	showAccountTypePicker(accountTypes);
                break; }
            case R.id.bt_check: {
            	if (authTypes.size() <= 1)
                	return;
            	showAuthTypePicker(authTypes);
            	break; }
            case R.id.tv_clear:
                accountEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Returns true without checking unless safeType is 0 and authMode is 1. The comparison is
     * exact String equality. A wrong code triggers a new captcha, so each attempt needs a fresh
     * entry.
     */
    private boolean checkAuthCode() {
    	if (safeType != 0) return true;
    	String option = authCodeEdit.getText().toString().trim();
		if (authMode != 1) return true;
		if (option.length() < 1) {
            showToast("请输入验证码!");    	
            return false;
		} else {
			if (!authCode.equals(option)) {
	            showToast("验证码不正确!");
	            refreshAuthCode();
	            return false;
        	}
		}
		return true;
	}

    /**
     * A caller that started this screen for a result (fromPage 2) gets RESULT_CANCELED. Every
     * other caller is told through a LoginEvent(0) on the EventBus.
     */
    private void returnToCaller() {
    	if (fromPage==2) {
    		setResult(RESULT_CANCELED);
    	} else {
    		EventBus.getDefault().post(new LoginEvent(0));
    	}
    }

    /**
     * Builds a 4-character code and draws it as the captcha image. In debug builds with safeType 0
     * the field is prefilled with the code; in release builds it is cleared so a stale entry never
     * passes.
     */
    private void refreshAuthCode() {
		authCode = captchaGenerator.generateCode(4);
    	authCodeIcon.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
    	captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
        if (QlMobileApp.getInstance().getIsDebug()) {
            if (safeType == 0) {
                authCodeEdit.setText(authCode);
            }
        } else {
            authCodeEdit.setText("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 122:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    app.IMEI = DeviceInfoUtil.getImei(activity);
                    app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
                    app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
                    app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
                    connectTradeServer(addressList);
                }else{
                    app.IMEI = "NoPermissionGetIMEI";
                    app.IMSI = "NoPermissionGetIMSI";
                    app.ICCID = "";
                    app.LINENUMBER = "";
                    connectTradeServer(addressList);
                }
                break;
            default:
        }
    }

    /**
     * Returns the stored Busines_Code spinner index, which setupBusinessDept uses to restore the
     * branch selection.
     */
    private int getBusinessCodeIndex() {
    	String c = ""+app.spUtils.getInt("Busines_Code");
    	if (!TextUtils.isEmpty(c)) {
    		return app.spUtils.getInt("Busines_Code");
    	}
        return 0;
    }
    /**
     * loginType "1" from the server requires the command password to be changed first; success
     * then arrives as arg1 25 in onMessage. Any other value finishes the login at once.
     */
    private  void  continueLogin(){
        String loginType = app.gpAccountInfo.mBasicInfo.loginType;
        if("1".equals(loginType)){//修改密码
            showChangePwdDialog();
        }else{//登陆成功继续
            loginSuccess();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_CANCELED){
            finish();
        }else if(resultCode == 577){
            zjzhExtra = data.getStringExtra("account_gp_zjzh");
            accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountEdit.setSelection(accountEdit.getText().toString().trim().length());
        }
    }

    @Override
    public void onMessage(Message msg) {
        int what = msg.what;
        if (what == 100) {
            if (msg.arg1 == 0) { //连接成功，可以登陆
            	// Password and command code are read again at connect time, so edits made while
            	// connecting are the ones sent.
            	tradePassword = passwordEdit.getText().toString().trim();
            	commandPwd = authCodeEdit.getText().toString().trim();
                startLogin(accountName, tradePassword, accountType);
			} else if (msg.arg1 == 1) {
                dismissLoading();
                // Copies the modes and secrets used for this login into the shared account info.
                // changePassword and the protocol queries read PassWord from there later.
                app.gpAccountInfo.mBasicInfo.safeType = safeType;
                app.gpAccountInfo.mBasicInfo.accountType = accountType;
                app.gpAccountInfo.mBasicInfo.PassWord = tradePassword;
                app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                // With gpSdxEnable set, the chain is: the account hint dialog (if any), then
                // showRiskInfo, then continueLogin. Without it, the login continues at once.
                if (mobileApp.gpSdxEnable) {
                    String content = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
                    if (!TextUtils.isEmpty(content)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dialog_content", content);
                        bundle.putString("dialog_button", getString(R.string.ql_ok));
                        SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(bundle);
                        riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                            @Override
                            public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                                riskDialog.dismiss();
                                showRiskInfo();
                            }
                        });
                        riskDialog.show(getSupportFragmentManager(), "accounthint");
                    } else {
                        showRiskInfo();
                    }
                } else {
                    continueLogin();
                }

			} else if(msg.arg1 == 25) {
                // Command password change accepted. The new value set in modfiyPwd becomes the
                // account's CommandPassWord before login completes.
                showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
                loginSuccess();
                // loginSuccess already saves the time and branch and finishes, so these calls
                // repeat that work; the repeat changes only the stored timestamp.
                saveLoginTime();
                saveBusinessCode();
                finish();
            } else if (msg.arg1 == 36) {
                DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
                // Builds the question list again from scratch, numbering titles from 1 in record
                // order. For example, the third record with name Q becomes "3、Q". It then sends
                // the next query for the same protocol.
                RecordSet result = (RecordSet) msg.obj;
                riskQuestions.clear();
                for (int i = 0; i < result.getCount(); i++) {
                    result.getNumber(i);
                    int questId = result.getLength(682);
                    String questName = result.getText(685);
                    RiskCheckData riskQuest = new RiskCheckData();
                    riskQuest.questNo = questId;
                    riskQuest.orderNum = i + 1;
                    riskQuest.title = riskQuest.orderNum + "、" + questName;
                    riskQuestions.add(riskQuest);
                }
                requestRiskQuestions(protocolIndex);
            } else if (msg.arg1 == 37) {
                DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
                RecordSet result = (RecordSet) msg.obj;
                // Each answer is attached to the question with the matching number. Answers whose
                // number matches no question are dropped.
                for (int i = 0; i < result.getCount(); i++) {
                    result.getNumber(i);
                    String answer = result.getText(687);
                    int questNo = result.getLength(682);
                    RiskCheckData riskQuest = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
                    if (riskQuest != null)
                        riskQuest.chooseItem.add(answer);
                }
                requestRiskAnswers(protocolIndex);
            } else if (msg.arg1 == 39) {
                DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
                RecordSet result = (RecordSet) msg.obj;
                // The final step opens the risk check screen with the title, protocol index and
                // collected questions, marked with from_where 2.
                String paperName = result.getText(693);
                try {
                    Intent intent = new Intent(this, RiskCheckActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("paper_title", paperName);
                    bundle.putString("protical_index", protocolIndex);
                    bundle.putInt("from_where", 2);
                    bundle.putSerializable("paper_item", (Serializable) riskQuestions);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (what == 102) {
            Object obj = msg.obj;
            // Only String errors are shown, and only while isSubHandError is false. The captcha is
            // still refreshed in every case.
            if (obj instanceof String && !isSubHandError) {
                String err = (String) obj;
                // When the login section's qsdm is 34 and the error is the machine-binding
                // message, the login is retried once with safeType 1. The safeType != 1 guard
                // stops a second retry from looping.
                if (iniFile.getInt("login", "qsdm", 0) == 34 && err.contains("您的账户已做过机器绑定") && safeType != 1) {
                    DebugLog.logError("您的账户已做过机器绑定");
                    safeType = 1;
                    startLogin(accountName, tradePassword, accountType);
                    return;
                }
                dismissLoading();
                // Connection failures get a dialog that offers a server switch. Other errors
                // become a toast unless an error dialog is already visible.
                if (err.contains("连接交易服务器失败")) {
                    showErrorDialog("连接交易服务器失败!");
                    return;
                }
                if (errorDialog == null || !errorDialog.isShowing()) {
                    showToast((String) msg.obj);
                }
            }
            refreshAuthCode();
        } else if (what == 107) {
            // This path clears the logged-in flag. arg1 1 is shown as a connection failure with
            // the server-switch dialog; otherwise a String payload is toasted.
            app.isGpLogin = false;
            dismissLoading();
            if (msg.arg1 != 1) {
                if (msg.obj instanceof String) {
                    showToastMessage((String) msg.obj);
                }
            }else{
                showErrorDialog("连接交易服务器失败!");
            }
            refreshAuthCode();
        } else if (what == 205) {
            dismissLoading();
            // If the device still has a network, the server is blamed and the switch dialog is
            // offered; otherwise a plain network toast is shown.
            if (DeviceInfoUtil.isNetworkAvailable(activity)) {
                showErrorDialog("连接交易服务器失败!");
            } else {
                Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
            }
            refreshAuthCode();
        }
    }

    /**
     * Hands the request to CallbackUtil. The client IP is read inside the callback, at the moment
     * of sending.
     */
    public void startLogin(final String account, final String pwd, final int type) {
        CallbackUtil.execute(new CallbackUtil.Callback() {
            @Override
            public void run() {
                String clientIp = DeviceInfoUtil.getIpAddress();
                sendLoginRequest(account, pwd, type, clientIp);
            }
        });
    }
    /**
     * Marks the stock login active, saves the account and its slot, and starts the heartbeat on
     * its own thread. It then routes by fromPage: result codes for callers that expect one, new
     * screens for 5, 14 and 18, and no extra step for other values.
     */
    private void loginSuccess() {
        app.isGpLogin = true;
        DebugLog.logInfo(TAG,"fromWhere:"+fromPage);
        app.spUtils.putEncryptedString("account_gp", accountName);

        saveGpAccount();
        // 启动保持连接的线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
            }
        }).start();
        if (fromPage == 2) {
            setResult(RESULT_OK);
        } else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {
            Intent intent = new Intent(FangZhengLoginForGPActivity.this, LockUnlockActivity.class);
            startActivity(intent);
        } else if (fromPage == 10) {
            setResult(988);
        } else if(fromPage == 9) {
            setResult(RESULT_OK);
        } else if (fromPage == 14) {
            Intent intent = new Intent(this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        } else if (fromPage == 18) {
            // The option and stock accounts must belong to the same name. On a mismatch the login
            // flag is cleared, pending link work is cancelled, and the method returns before the
            // time is saved or the screen finishes, so the user stays here.
            if(!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)){
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin = false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // The incoming intent is reused with its extras and redirected to the policy trade
            // screen.
            Intent intent = getIntent();
            intent.setClass(this,QLPolicyTradeActivity.class);
            startActivity(intent);
        }
        saveLoginTime();
        saveBusinessCode();
        finish();
    }

    /**
     * Shows the server's risk text with buttons from MutualInfo, or continues at once when there
     * is no risk text. Button key "0" never continues the login. What keys 1 to 4 do depends on
     * ForceRiskBJ.
     */
    private void showRiskInfo() {
        String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            SdxDialogFragment riskDialog = SdxDialogFragment.newInstance(bundle);
            final String forceRisk= mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
            riskDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
                    riskDialog.dismiss();
                    // Empty or "0" ForceRiskBJ: any key other than "0" continues. The later checks
                    // for "1" and "2" do not match, so nothing more runs.
                    if(TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)){
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        continueLogin();
                    }
                    // ForceRiskBJ "1": keys 1 and 2 continue; keys 3 and 4 open the linked content
                    // and return without logging in. Other keys do nothing.
                    if("1".equals(forceRisk)){
                        if ("0".equals(dialogButton.key)) {
                            return;
                        }
                        if("1".equals(dialogButton.key)||"2".equals(dialogButton.key)){
                            continueLogin();
                        }else if("3".equals(dialogButton.key)||"4".equals(dialogButton.key)){
                            String mutualHref = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualHref)) {//若有该地址则跳转显示
                                // An http(s) link opens in a viewer. Any other text is read as
                                // comma fields: for "x,7ab", protocolIndex becomes "7" and the
                                // protocol is requested.
                                if (mutualHref.toLowerCase().startsWith("http") || mutualHref.toLowerCase().startsWith("https")) {//网址格式
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri urlData = Uri.parse(mutualHref);
                                    intent.setData(urlData);
                                    startActivity(intent);
                                }else{//表格编号,请求相应的表格信息
                                    String[] params = mutualHref.split(",");
                                    protocolIndex = params[1].substring(0,1);
                                    DebugLog.logDebug(TAG,"mutualInfoClick: "+protocolIndex);
                                    requestProtocol(protocolIndex);
                                }
                            }
                            return;
                        }

                    }

                    String mutualBJ = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
                    // ForceRiskBJ "2": the chosen key is reported to the server only when MutualBJ
                    // is "1". Key 0 then stops; keys 1 and 2 continue the login either way.
                    if("2".equals(forceRisk)){
                        if ("0".equals(dialogButton.key)) {
                            if(!"1".equals(mutualBJ)){
                                return;
                            }
                            sendMutualValue(dialogButton.key);
                            return;
                        }
                        if("1".equals(dialogButton.key)||"2".equals(dialogButton.key)){
                            if("1".equals(mutualBJ)){
                                sendMutualValue(dialogButton.key);
                                continueLogin();
                            }else{
                                continueLogin();
                            }
                        }else if("3".equals(dialogButton.key)||"4".equals(dialogButton.key)){
                            String mutualHref = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                            if (!TextUtils.isEmpty(mutualHref)) {//若有该地址则跳转显示
                                if (mutualHref.toLowerCase().startsWith("http") || mutualHref.toLowerCase().startsWith("https")) {//网址格式
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri urlData = Uri.parse(mutualHref);
                                    intent.setData(urlData);
                                    startActivity(intent);
                                }else{//表格编号,请求相应的表格信息
                                    String[] params = mutualHref.split(",");
                                    protocolIndex = params[1].substring(0,1);
                                    DebugLog.logDebug(TAG,"mutualInfoClick: "+protocolIndex);
                                    requestProtocol(protocolIndex);
                                }
                            }
                        }


                    }

                }
            });
            riskDialog.show(getSupportFragmentManager(), "riskInfo");

        } else {
            continueLogin();
        }
    }
    /**
     * The dialog's confirm callback runs modfiyPwd with the inflated view. The dialog is not
     * closed here, so the user can correct a rejected entry.
     */
    private void showChangePwdDialog(){
        final View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd,null);
        final MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }
    /**
     * Checks old, new and confirmation in that order, each non-empty, and checks that new equals
     * confirmation. commandPwd is set before the request so the arg1 25 reply can store it.
     */
    public void  modfiyPwd(View view){
        EditText et_pwd = view.findViewById(R.id.et_pwd);
        EditText et_newPwd =  view.findViewById(R.id.et_newPwd);
        EditText et_confirmPwd =  view.findViewById(R.id.et_confirmPwd);

        String oldPwd = et_pwd.getText().toString().trim();
        if(TextUtils.isEmpty(oldPwd)){
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = et_newPwd.getText().toString().trim();
        if(TextUtils.isEmpty(newPwd)){
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd= et_confirmPwd.getText().toString().trim();
        if(TextUtils.isEmpty(confirmPwd)){
            showToastMessage("请输入确认密码");
            return;
        }
        if(!TextUtils.equals(newPwd, confirmPwd)){
            showToastMessage("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPwd = newPwd;
        changePassword(oldPwd,newPwd,4);
    }
    /**
     * Sends the change with the account and the trade password from the logged-in info. The
     * pwdType value comes from the caller, which passes 4 for the command password.
     */
    private void changePassword(String oldPwd,String newPwd,int pwdType){
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
        modfiyPwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
        modfiyPwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
        modfiyPwdBean.pwd = oldPwd;
        modfiyPwdBean.newPwd = newPwd;
        modfiyPwdBean.pwdType = pwdType;
        app.mTradegpNet.changePassword(modfiyPwdBean);
    }
    /**
     * Scans slots GP_Account0 to GP_Account{COUNTGP}, both included, and removes the first record
     * with this account name, then appends a new record. For example, with COUNTGP 2 and the name
     * in slot 1, slot 1 is removed, the new record goes to slot 3, and the saved count becomes 3.
     * Slots are not compacted.
     */
    private void saveGpAccount(){
        for (int i = 0; i < app.COUNTGP+1; i++) {
            if(AccountStore.loadAccount(gson, accountSp, "GP_Account"+i)!=null){
                if(TextUtils.equals(AccountStore.loadAccount(gson, accountSp, "GP_Account"+i).accName,accountName)){
                    AccountStore.removeAccount(accountSp, "GP_Account"+i);
                    break;
                }
            }
        }
        addAccountRecord();
        app.spUtils.putInt("GPACCOUNTVELUE",app.COUNTGP);
    }


    /**
     * Counts non-overlapping-start matches by repeated indexOf from one past the last hit; -2
     * marks the first pass so the search starts at index 0. For example, "a|b|c" with "|" gives 2.
     */
    private int countOccurrences(String string, String word) {
        int counter = 0;
        int lastIndex = -2;
        while (lastIndex != -1)
        {
            if (lastIndex == -2) //first run
            {
                lastIndex = -1;
            }
            lastIndex = string.indexOf(word,lastIndex+1);
            if (lastIndex != -1)
            {
                counter++;
            }
        }
        return counter;
    }
    /**
     * Picks the saved auth_code_gp code, or the first option's code when none is saved, and stores
     * it in safeType. With several options the button shows the matching label, and code 0 shows
     * the captcha image. With one option the button is hidden for code 0. A saved code that
     * matches no option still becomes safeType.
     */
    private void setupAuthMode(){
    	if (authTypes.size() > 0) {
    		int index = app.spUtils.getIntWithDefault("auth_code_gp", -1);
			if (index == -1)
				index = authTypes.get(0).code;
    		if (authTypes.size() != 1) {
    			for (int i=0; i < authTypes.size(); i++) {
    				if (authTypes.get(i).code == index) {
    					authCheckButton.setText(authTypes.get(i).label);
    					break;
    				}
    			}
    			if (index == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    	    		authCodeIcon.setVisibility(View.VISIBLE);
    				authCheckButton.setVisibility(View.VISIBLE);
    	            authCodeEdit.setHint("请输入验证码");
    			} else {
    				authCodeIcon.setVisibility(View.GONE);
					authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
    			}
    		} else {
    			index = authTypes.get(0).code;
    			if (authTypes.get(0).code == 0) {
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        			authCheckButton.setVisibility(View.GONE);
    	    		authCodeIcon.setVisibility(View.VISIBLE);
    	            authCodeEdit.setHint("请输入验证码");
    			} else {
    				authCodeIcon.setVisibility(View.GONE);
					authCheckButton.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请口令验证码");
                    authCodeEdit.setText("");
					authCheckButton.setText(authTypes.get(0).label);
    			}
    		}
			safeType = index;
    	}
    }
    /**
     * Stores the spinner position, not the branch code, and only when the config requires a
     * branch.
     */
    private void saveBusinessCode() {
    	if (needBusinessCode == 1) {
    		app.spUtils.putInt("Busines_Code", businessCode);
    	}
	}

    /**
     * Reads the login section's account-type and security-type lists, each "|"-separated with
     * comma fields. The account type is taken from the first two, and the security type from
     * fields 1 and 3. It sets accountType from the saved choice or the first entry, then
     * configures the auth mode and the branch spinner.
     */
    private void loadTradeConfig() {
        if (tradeConfig == null) tradeConfig = app.getTradeCfg();
        String login = "login";
        String accountTypeKey = "账号类型";
        String accountTypeStr = tradeConfig.getValue(login, accountTypeKey, "");
        String safeTypeKey = "安全方式";
        String safeTypeStr = tradeConfig.getValue(login, safeTypeKey, "");
        // 版本号
        app.fileVersion = tradeConfig.getValue("base", "ver", "");
        // split always returns at least one element, so accountTypes always gets key 0 and the
        // default lookup below has an entry.
        String[] array = accountTypeStr.split("\\|");
        accountTypes.clear();
        if (array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                AuthOption option = new AuthOption();
                    option.label = StringUtils.extractToken(array[i], 1, ',');
                    option.code = StringUtils.parseIntAtIndex(array[i], 2, ',');
                    StringUtils.parseIntAtIndex(array[i],3,',');
                    accountTypes.put(i, option);
            }
        }
        	// Code 7 labels the account as a customer number; any other code labels it as a fund
        	// account.
        	int accountType = app.spUtils.getIntWithDefault("account_type_gp", -1);
        	if (accountType == -1)
            	accountType = accountTypes.get(0).code;
        	if (accountType == 7) {
        		accTypeView.setText("账户类型(客户号)");
        	} else {
                accTypeView.setText("账户类型(资金账号)");
        	}
    	   this.accountType = accountType;
        String[] safeArray = safeTypeStr.split("\\|");
        // authTypes is cleared here, as accountTypes was above, so a reload keeps no old keys.
        authTypes.clear();
        if (array.length > 0) {
            for (int i = 0; i < safeArray.length; i++) {
                AuthOption option = new AuthOption();
                	option.label = StringUtils.extractToken(safeArray[i], 1, ',');
                	option.code = StringUtils.parseIntAtIndex(safeArray[i], 3, ',');
                    StringUtils.parseIntAtIndex(safeArray[i],2,',');
                    authTypes.put(i, option);
            }
        }
		    setupAuthMode();

        setupBusinessDept();
    }


    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {

        // Second-resolution local timestamp, stored encrypted under login_time_gp.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + date);

        app.spUtils.putEncryptedString("login_time_gp", "" + date);
    }

    /**
     * The branch row appears only when the login section says "yes" for setting a branch. Entries
     * dep1 to depN come from the trade_zhongtai section, with N from DepAccount. For example, an
     * entry whose first field is X and third is 12 is stored as "X,12".
     */
    private void setupBusinessDept() {
        if (tradeConfig == null)
            tradeConfig = app.getTradeCfg();

        String section = "login";
        String key = "是否需要设置营业部";
        String value = tradeConfig.getValue(section, key, "no");
        if (TextUtils.equals(value, "yes")) {
        	needBusinessCode = 1;
        } else {
            needBusinessCode = -1;
        }
        if (needBusinessCode == 1) {
        	    yybLayout.setVisibility(View.VISIBLE);
    			tradeZtIni = app.getTradZtMIniFile();

                int count = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
                depositNames = new String[count];
                for (int i = 0; i < count; i++) {
                    String str = "dep" + (i + 1);
                    String AddrString = tradeZtIni.getValue("trade_zhongtai", str, "");
                    if (AddrString.length() > 0) {
                        String strName = StringUtils.extractToken(AddrString, 1, ',');
                        int code = StringUtils.parseIntAtIndex(AddrString, 3, ',');
                        depositNames[i] = strName+","+code;
                    }
                }
                yybAdapter = new YybAdapter();
                yybSpinner.setAdapter(yybAdapter);
                // Restoring the saved position makes the adapter render that row as selected,
                // which also sets app.yybCode for the next login.
                yybSpinner.setSelection(getBusinessCodeIndex());
        } else {
            yybLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Advances COUNTGP before saving, so the record goes to the next unused slot. The password is
     * saved empty, and each shareholder account is kept as a Shares entry.
     */
    private void addAccountRecord() {
        app.COUNTGP++;
        Account record = new Account();
        String fixedAccName = accountName;
        record.accName = fixedAccName;
        record.accPwd = "";
        // 股东账号
        for (AccountInfo.StockHolderInfo info:app.gpAccountInfo.gdzhList) {
            String gdzh = info.gdzh;
            Shares gdzhRecord = new Shares();
            gdzhRecord.shaName = gdzh;
            record.lst.add(gdzhRecord);
        }

        AccountStore.saveAccount(record, gson, accountSp, "GP_Account" + app.COUNTGP);
    }
    /**
     * Lists the stored servers by their second "|" field and marks and pre-checks the one in use.
     * Picking a row connects to that single address only.
     */
    private void showServerPicker() {
        final List<String> addresses = app.spUtils.getStringList("addr_trade_gp");
        String connectAddress = app.mConnectAddress.gpAddress;
        if (addresses != null && addresses.size() >= 1) {
            List<String>  addressValues=new ArrayList<>();
            int checkItemPosition = 0;
            for (int i = 0; i < addresses.size(); i++) {
                String ip = StringUtils.extractToken(addresses.get(i), 2, '|');
                if (TextUtils.equals(addresses.get(i), connectAddress)){
                    ip += " (当前连接服务器)";
                    checkItemPosition = i;
                }
                addressValues.add(ip);
            }
            addressSelecting = true;

            SingleChoiceDialog builderSingle = new SingleChoiceDialog(this);
            builderSingle.setDialogTitle("选择交易服务器");
            builderSingle.setData(addressValues, checkItemPosition, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String choice, int which) {
                    List<String> currentaddrlist = new ArrayList<String>();
                    currentaddrlist.add(addresses.get(which));
                    DebugLog.logInfo("address==选择==>" + currentaddrlist.get(0));
                    connectTradeServer(currentaddrlist);
                    addressSelecting = false;
                }
            });
            // Closing the picker without a choice also clears addressSelecting, so later errors
            // can show their dialog again.
            builderSingle.setOnDismissListener(d -> addressSelecting = false);
            builderSingle.show();
        }
    }
    /**
     * Each of these query helpers points the trade link's replies at this screen's handler first,
     * then sends the account, trade password and either the mutual value or the protocol index.
     */
    private void sendMutualValue(String value) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.mutualValue = value;
        mobileApp.mTradegpNet.querySdxG(sdxInfo);
    }
    private void requestProtocol(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxE(sdxInfo);
    }

    private void requestRiskQuestions(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxD(sdxInfo);
    }
    private void requestRiskAnswers(String index) {
        mobileApp.mTradegpNet.setHandler(handler);
        SdxInfo sdxInfo = new SdxInfo();
        sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
        sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
        sdxInfo.ProtocalIndex = index;
        mobileApp.mTradegpNet.querySdxB(sdxInfo);
    }
    /**
     * Pre-selects the row whose code equals safeType, or row 0 when none match. The choice is
     * saved under auth_code_gp, which setupAuthMode reads on the next load. Code 0 shows the
     * captcha image and draws a new code.
     */
    private void showAuthTypePicker(final SparseArray<AuthOption> options) {
    	String[] items = new String[options.size()];
        int index = 0;
        for (int i=0; i<options.size(); i++) {
            if (options.get(i).code == safeType)
            	index = i;
            items[i] = options.get(i).label;
        }

        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                app.spUtils.putInt("auth_code_gp", options.get(position).code);
                safeType = options.get(position).code;
                if (options.get(position).code == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    authCodeEdit.setHint("请输入验证码");
                    refreshAuthCode();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeEdit.setHint("请输入口令验证码");
                    authCodeEdit.setText("");
                }
                authCheckButton.setText(selectedItem);
            }
        });
        dialog.show();
    }

    /**
     * Pre-selects the current accountType. The choice is saved under account_type_gp, which
     * loadTradeConfig reads as the default.
     */
    private void showAccountTypePicker(final SparseArray<AuthOption> options) {
    	String[] items = new String[options.size()];
        int index = 0;
        for (int i=0; i < options.size(); i++) {
            if (options.get(i).code == accountType)
            	index = i;
            items[i] = options.get(i).label;
        }


        MultiFunctionDialog dialog = new MultiFunctionDialog(this);
        dialog.showListWithSelection(items, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String selectedItem, int position) {
                app.spUtils.putInt("account_type_gp", options.get(position).code);
                accountType = options.get(position).code;
                if (options.get(position).code == 7) {
                    accTypeView.setText("账户类型(客户号)");
                } else {
                    accTypeView.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }
    /**
     * Does nothing while the server picker is open. Otherwise it replaces any visible error
     * dialog, and its OK button opens the server picker.
     */
    private void showErrorDialog(String text) {
        if (addressSelecting) return;
        try {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.cancel();
                errorDialog.dismiss();
                errorDialog = null;
            }

            errorDialog = new DialogUtils(this, "提示", text, null, true);
            errorDialog.setonClick(new IClickCallBack() {
                @Override
                public void onClickCancel() {
                    errorDialog.dismiss();
                }

                @Override
                public void onClickOk() {
                    //切换服务器
                    showServerPicker();
                    errorDialog.dismiss();
                }
            });
            errorDialog.show();
        } catch (Exception e) {
            DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
        }
    }
    /**
     * Returns a one-element list holding the first address that contains name. For example,
     * ["srvA","srvB"] with "B" gives ["srvB"]. An empty name or no match returns the input list
     * itself.
     */
    private List<String> filterAddresses(List<String> addresses, String name) {
        List<String> another = new ArrayList<String>();
        if (!TextUtils.isEmpty(name)) {
            // 只取第一个匹配的地址
            for (String addr: addresses) {
                if (addr.contains(name)) {
                    another.add(addr);
                    break;
                }
            }
        }
        if (another.size() == 0)
            return addresses;

        return another;
    }

    /**
     * Fills the login bean with the account, device identifiers, branch code and config version.
     * Only safeType 4 sends the typed code as safePwd. The sent request is then saved as JSON.
     */
    private void sendLoginRequest(String account, String pwd, int type, String clientIp) {
        app.mTradegpNet.setHandler(handler);
        TradeLoginBean tradeLogin = new TradeLoginBean();
        tradeLogin.type = type;
        tradeLogin.att = 0;
        tradeLogin.market = 0;
        tradeLogin.account = account;
        tradeLogin.tradePwd = pwd;
        String phone = app.spUtils.getString2("phone");
        tradeLogin.phone = phone;
        tradeLogin.ip = clientIp;
        tradeLogin.mac = DeviceInfoUtil.getMacAddress2(this);
        tradeLogin.imei = app.IMEI;
        tradeLogin.imsi = app.IMSI;
        tradeLogin.iccid = app.ICCID;
        tradeLogin.lineNumber = app.LINENUMBER;
        tradeLogin.version = "V5.4.0.63(20210309)";
        tradeLogin.code_yyb = app.yybCode;//营业部代码
        tradeLogin.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (safeType == 4) {
            tradeLogin.safeType = safeType;
            tradeLogin.safePwd = authCodeEdit.getText().toString().trim();
        } else {
            tradeLogin.safeType = safeType;
            tradeLogin.safePwd = "";
        }
        tradeLogin.fileVersion = app.fileVersion;
        app.mTradegpNet.login(tradeLogin);
        app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(tradeLogin));
    }

    /**
     * Clears the picker flag and shows progress, then builds the link from the addresses. A null
     * link means there is no address, and progress is dismissed. The connect call depends on
     * checkWorker; the result arrives in onMessage as what 100.
     */
    private void connectTradeServer(List<String> addresses) {
        addressSelecting = false;
        showLoading("登录中，请稍侯...");
        app.initGpTradeNet(addresses);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

        app.mTradegpNet.setHandler(handler);
        DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
        if (!app.mTradegpNet.checkWorker())
            app.mTradegpNet.connectWithVersion();
        else
            app.mTradegpNet.connectTrade("20090514.01");
    }

    /**
     * Shows the broker's name and icon, falling back to the default icon when no mipmap named
     * "appicon_" plus the code exists. It merges matching servers from the cached addr_list and
     * the bundled brokers.cfg, saves them, narrows them by the saved selection, and reloads the
     * trade config for this broker.
     */
    private void applyBrokerInfo(BrokersInfo brokersEvent) {
        brokerNameView.setText(brokersEvent.qsName);
        app.mBrokersInfo = brokersEvent;
        String imgName = "appicon_" + brokersEvent.qsdm;
        int vId = getResources().getIdentifier(imgName, "mipmap", appContext.getPackageName());
        DebugLog.logInfo(TAG, "imgId:" + vId);
        brokerIcon.setImageResource(vId == 0 ? R.mipmap.login_icon : vId);

        Set<String> addrs = new HashSet<>();
        //本地缓存地址
        String addrlist = app.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(addrlist)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + addrlist);
            // The number of "|" characters sets how many keys, addr1 to addrN, are tried. The loop
            // stops at the first missing key. Servers must contain the broker name and not contain
            // "期权" (options).
            int sum = countOccurrences(addrlist, "|");
            for (int i = 1; i <= sum; i++) {
                String addr = "addr" + i;
                String server = StringUtils.extractField(addrlist, addr, '=', ',');
                if (TextUtils.isEmpty(server))
                    break;
                if (server.contains(brokersEvent.qsName)) {
                    if (!server.contains("期权")) {
                        DebugLog.logInfo(TAG, "serveraddr:" + server);
                        addrs.add(server);
                    }
                }
            }
        }
        //配置文件地址
        IniFile configurationFile = new IniFile();
        String loadFile = configurationFile.readAsset(appContext, "brokers.cfg");
        configurationFile.parse(loadFile);
        String addrlist2 = configurationFile.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrlist2);
        int sum2 = countOccurrences(addrlist2, "|");
        for (int i = 1; i <= sum2; i++) {
            String addr = "addr" + i;
            String server = StringUtils.extractField(addrlist2, addr, '=', ',');
            if (TextUtils.isEmpty(server))
                break;
            if (server.contains(brokersEvent.qsName)) {
                if (!server.contains("期权")) {
                    DebugLog.logInfo(TAG, "localaddr:" + server);
                    addrs.add(server);
                }
            }
        }
        // The set drops duplicates found in both sources, but its iteration order, not the source
        // order, decides the stored list.
        List<String> addrs2 = new ArrayList<>();
        addrs2.addAll(addrs);
        for (String s : addrs2) {
            DebugLog.logInfo(TAG, "Final addr--->" + s);
        }
        app.spUtils.putStringList(addrs2, "addr_trade_gp");
        addressList = filterAddresses(addrs2, app.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + brokersEvent.qsdm + ".ini");
        app.resetConfigurationFile();
        tradeConfig = app.getTradeCfg();
        loadTradeConfig();
    }
}
