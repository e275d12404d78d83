/*
 * Drives an option-trade account login screen, from form input to server connection and the pages
 * that follow a successful login. The login button checks the account, password and local captcha,
 * then gets phone identifiers (asking for READ_PHONE_STATE if needed) and calls connectTrade,
 * which sets up app.mTradeqqNet with this activity's handler. Server replies arrive in onMessage:
 * code 100 with arg1 0 sends the login request through loginAsync and doLogin, arg1 1 runs the
 * optional hint and risk dialogs and then finishLogin, and codes 102, 106 and 204 report failures
 * and renew the captcha. The account type, security method and server address list come from the
 * broker's trade config, rebuilt by applyBroker when a BrokersEvent arrives. Fields such as
 * accountType, safeType, accountName and tradePwd carry state between these steps.
 */
package com.sellalia.ui.minsheng.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.main.activity.RiseFallActivity;
import com.sellalia.main.activity.TradeActivity;
import com.sellalia.options.activity.BankTransferActivity;
import com.sellalia.options.activity.ExerciseActivity;
import com.sellalia.options.activity.LockUnlockActivity;
import com.sellalia.options.activity.QueryHistoryOrderActivity;
import com.sellalia.policy.activity.QLPolicySelectActivity;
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
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 类描述：期权交易账号登录
 */
public class MinShengLoginForQQActivity extends BaseActivity implements View.OnClickListener{
	/**
	 * Log tag passed to every DebugLog call in this class.
	 */
	private static final String TAG = MinShengLoginForQQActivity.class.getSimpleName();
    private TextView titleView;
	private TextView backView;
	private ImageView brokerIcon;
	private TextView brokerNameView;
	private EditText accountEdit;
	private EditText pwdEdit;
	private TextView accTypeView;
	private Button loginButton;
	private LinearLayout loginQqLayout;
	private TextView minuteView;
	private ImageView userIcon;
	private EditText authCodeEdit;
    private ImageView authCodeImage;
	private RelativeLayout authCodeLayout;

	/**
	 * Shared with AccountStore to serialise and read the saved account slots.
	 */
	public Gson gson = new Gson();
	/**
	 * Preference store that AccountStore reads and writes the QQ_Account slots in; assigned in
	 * initParams.
	 */
	public PreferenceHelper storage;
	/**
	 * Duration picker popup; a new one is built on each tap of the duration row.
	 */
	private LoginProgressPopup popupWindow;
	/**
	 * Text of the captcha now on screen; checkAuthCode compares the typed code with it, and
	 * refreshAuthCode replaces it.
	 */
	private String authCode;
	private CaptchaGenerator captchaMaker = new CaptchaGenerator();
	/**
	 * Loaded lazily by loadAccountConfig; applyBroker replaces it after resetting the
	 * configuration so the new broker's options are read.
	 */
	private IniFile tradeCfg = null;
	/**
	 * Account type code sent as TradeLoginBean.type; code 7 shows the customer-number label, any
	 * other code the fund-account label.
	 */
	private int accountType;
	/**
	 * Connection-failure dialog; while it is showing, onMessage code 102 skips its toast.
	 */
	private DialogUtils dialog;
	/**
	 * Read from the from_which_page extra; it picks the navigation in startTradeSession and the
	 * result in setCancelResult, and 3 stops the saved account from being prefilled.
	 */
	private int fromPage = -1; // -1为没有数据参数
	// authCodeMode为1时使用图片验证码，为0时跳过
	private int authCodeMode = -1;
	/**
	 * Security method code: 0 means the local picture captcha, 4 sends the typed code as safePwd,
	 * and onMessage sets 1 for the machine-binding retry.
	 */
	private int safeType;
	private Button checkButton;//添加安全方式的button
	/**
	 * Keyed 0..n-1 in config order, so get(i) can be read by position in the choosers.
	 */
	private SparseArray<AuthOption> accTypeOptions = new SparseArray<AuthOption>();
	/**
	 * Security method options, filled in loadAccountConfig and keyed by position the same way as
	 * accTypeOptions.
	 */
	private SparseArray<AuthOption> authOptions = new SparseArray<AuthOption>();
	/**
	 * True while the server address picker is open; it stops showConnectFailDialog from stacking a
	 * second dialog on top of it.
	 */
	private boolean addressDialogShowing;
	/**
	 * Full account used for the login request and the saved account, resolved from the field in
	 * onClick.
	 */
	private String accountName;
	/**
	 * Trade and command passwords captured just before the login request and copied into
	 * qqAccountInfo once login succeeds.
	 */
	private String tradePwd;
	private String commandPwd;
	private TextView clearView;//清除text
	/**
	 * Full account value; the edit box only shows its masked form.
	 */
	private String zjzhAccount;
	protected QlMobileApp mobileApp;
	/**
	 * Candidate server addresses handed to connectTrade, narrowed by filterAddresses.
	 */
	private List<String> serverAddrs;
	private String protocolIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window out of screenshots and screen recordings when the config
		// turns password screenshots off.
		if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// With SmsSwitch on and no saved phone, SMS verification runs first (request 1); if it
		// comes back RESULT_CANCELED, onActivityResult finishes this activity.
		if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
			// 未保存手机号时先进行短信验证
			if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
				Intent authCodeIntent = new Intent(MinShengLoginForQQActivity.this, AuthCodeActivity.class);
				authCodeIntent.putExtra("from_which_page", 9);
				startActivityForResult(authCodeIntent, 1);
			}
		}
		setContentView(R.layout.ql_activity_login_qq);
		mobileApp = QlMobileApp.getInstance();
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initListener() {
		// initBrokers may apply a cached broker, which already reloads the config and the address
		// list; loadAccountConfig is then run again for the current tradeCfg.
		initBrokers();

		loadAccountConfig(); // 读取定制的配置文件
		titleView.setText(R.string.ql_option_trade_login);
		// 获取上次登录的账号
		zjzhAccount = getIntent().getStringExtra("account_qq_zjzh");
		if (TextUtils.isEmpty(zjzhAccount)) {
			zjzhAccount = fromPage != 3 ? app.spUtils.getString2("account_qq") : "";
		}
		// Shows the masked account while zjzhAccount keeps the full value for onClick to fall back
		// on.
		accountEdit.setText(StringUtils.maskMiddle(zjzhAccount));
		accountEdit.setSelection(accountEdit.getText().toString().trim().length());

		// A duration saved by the picker overrides the app's default ProgressTimeQQ and is also
		// written back into it.
		String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
		if (!TextUtils.isEmpty(progress)) {
			minuteView.setText(progress + "分钟");
			app.ProgressTimeQQ = progress;
		} else {
			minuteView.setText(app.ProgressTimeQQ + "分钟");
		}
		// authCodeMode comes from initParams; only mode 1 shows the captcha row and draws a first
		// code.
		if (authCodeMode == 1) {// 有验证码时
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			// 没验证码时隐藏验证码部分
			authCodeLayout.setVisibility(View.GONE);
		}

		// Narrows the stored address list to the last chosen server when one matches; otherwise
		// every stored address is kept.
		serverAddrs = filterAddresses(app.spUtils.getStringList("addr_trade_qq"), app.spUtils.getString2("select_addr_trade_qq"));
	}

	@Override
	protected void initParams() {
		// Defaults to 0, which makes checkAuthCode skip the picture captcha.
		authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0); // 取判断是否有验证码的值
		fromPage = getIntent().getIntExtra("from_which_page", -1);
		titleView = findViewById(R.id.tv_title);
		backView = findViewById(R.id.tv_back);
		brokerNameView = findViewById(R.id.tv_qs);
		brokerIcon = findViewById(R.id.iv_qsicon);
		accountEdit = findViewById(R.id.et_user);
		pwdEdit = findViewById(R.id.et_pwd);
		accTypeView = findViewById(R.id.tv_type);
		loginButton = findViewById(R.id.btn_login_trade);
		loginQqLayout = findViewById(R.id.layout_loginqq_on);
		minuteView = findViewById(R.id.tv_loginqq_minute);
		userIcon = findViewById(R.id.iv_user);
		authCodeEdit = findViewById(R.id.et_authCode);
		authCodeImage = findViewById(R.id.iv_authCode);
		authCodeLayout = findViewById(R.id.rl_login_authcode);
		clearView = findViewById(R.id.tv_clear);
		storage = PreferenceHelper.getInstance(this);
		// Restores the highest saved account slot number, which replaceSavedAccount and
		// saveAccount build on.
		app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
		checkButton =findViewById(R.id.bt_check);
		accountEdit.addTextChangedListener(accountWatcher);
	}

	@Override
	protected void initOther() {
		backView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		loginQqLayout.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
        findViewById(R.id.iv_accType).setOnClickListener(this);
		checkButton.setOnClickListener(this);
		clearView.setOnClickListener(this);
	}

	public void initBrokers() {
		// Broker selection only applies when the login section's qsdm is exactly 0; a missing key
		// reads -1 and returns here.
		if (iniFile.getInt("login", "qsdm", -1) != 0) {
			return;
		}
		// A nonzero cached broker code rebuilds BrokersInfo from the saved code and name instead
		// of asking the user to pick one.
		if (app.spUtils.getInt("brokers_code") != 0) {// 有缓存的券商时直接使用
			app.mBrokersInfo = new BrokersInfo();
            app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
            app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			applyBroker(app.mBrokersInfo);
		} else {
			brokerNameView.setText("请选择券商");
		}
		findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row stays clickable unless a broker is set and the stock side is already
		// logged in.
		if (app.mBrokersInfo != null) {
			// 已有券商且已登录股票时不允许切换券商
			if (app.isGpLogin) {
				return;
			}
		}
		findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
	}

	/**
	 * 根据券商名称显示券商信息
     */
	private void applyBroker(BrokersInfo brokersInfo) {
		brokerNameView.setText(brokersInfo.qsName);
		app.mBrokersInfo = brokersInfo;
		// 根据券商代码查找图标资源
		int imgId = getResources().getIdentifier("appicon_" + brokersInfo.qsdm, "mipmap", appContext.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		if (imgId == 0) {
			imgId = R.mipmap.login_icon;
		}
		brokerIcon.setImageResource(imgId);

		// A set, so an address listed both in the downloaded list and in the bundled file is kept
		// only once.
		Set<String> whs = new HashSet<>();
		// 主配置文件
		String serverAddrList = app.spUtils.getString2("addr_list");
		if(!TextUtils.isEmpty(serverAddrList)){
			DebugLog.logInfo(TAG,"serverAddrList=" + serverAddrList);
			// The number of "|" characters caps how many keys addr1..addrN are tried; the loop
			// stops at the first key that yields nothing.
			int serverCounts = countSubstring(serverAddrList, "|");
			for (int i = 1; i <= serverCounts; i++) {
				String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(serveraddr)) {
					break;
				}
				// Keeps entries that name this broker and do not contain 股票, which leaves out
				// stock-trade servers.
				if(serveraddr.contains(brokersInfo.qsName) && !serveraddr.contains("股票")){
					DebugLog.logInfo(TAG,"serveraddr:" + serveraddr);
					whs.add(serveraddr);
				}
			}
		}
		// 本地券商配置文件
		IniFile myConfig = new IniFile();
		String configText = myConfig.readAsset(appContext ,"brokers.cfg");
		myConfig.parse((configText));
		String addrList = myConfig.getValue("addr_list","add","");
		DebugLog.logInfo(TAG,"addrList=" + addrList);
		int counts = countSubstring(addrList, "|");
		for (int i = 1; i <= counts; i++) {
			String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(addr)) {
				break;
			}
			if(addr.contains(brokersInfo.qsName) && !addr.contains("股票")){
				DebugLog.logInfo(TAG,"localaddr:" + addr);
				whs.add(addr);
			}
		}
        // HashSet order is not kept, so the order of this list is not tied to either source.
        List<String> whList = new ArrayList<>();
		whList.addAll(whs);
		for (String wh : whList){
			DebugLog.logInfo(TAG,"Final addr--->" + wh);
		}
		// The full list is stored under addr_trade_qq, which initListener and
		// showServerAddressDialog read back later.
		app.spUtils.putStringList(whList, "addr_trade_qq");
		serverAddrs = filterAddresses(whList, app.spUtils.getString2("select_addr_trade_qq"));
		// The configuration is reset before tradeCfg is fetched again, so loadAccountConfig builds
		// the new broker's account types and security methods.
		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();
		loadAccountConfig();// 更新账号类型和安全方式
	}

	@Override
	public void onMessage(Message m) {
		// Message codes from the trade connection, delivered through the handler that connectTrade
		// and doLogin install.
		switch (m.what) {
			// Connection failure: with a network present, the dialog offers another server;
			// without one, only a toast is shown.
			case 204:
				dismissLoading();
				// 判断网络是否连接
				if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
					showConnectFailDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				// Every failure path draws a new captcha so the next attempt needs a fresh code.
				refreshAuthCode();
				break;
			// Login rejected: arg1 1 means the server could not be reached; otherwise obj may
			// carry the server's text.
			case 106:
				dismissLoading();
				app.isTradeLogin = false;
				if (m.arg1 == 1) {
					showConnectFailDialog("连接交易服务器失败!");
				} else {
					if (m.obj instanceof String) {
						showToastMessage((String) m.obj);
					}
				}
				refreshAuthCode();
				break;
			// arg1 0 means the connection is ready to log in, 1 means login succeeded, and 25
			// means the command password was changed.
			case 100:
				switch (m.arg1) {
					case 0:
						// Passwords are read now, when the request goes out; accountName was
						// already set by onClick.
						tradePwd = pwdEdit.getText().toString().trim();
						commandPwd = authCodeEdit.getText().toString().trim();
						loginAsync(accountName, tradePwd, accountType);
						break;
					case 1:
						dismissLoading();
						// 登录成功后保存相关信息
						app.qqAccountInfo.mBasicInfo.safeType = safeType;
						app.qqAccountInfo.mBasicInfo.accountType = accountType;
						app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
						app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
						// With qqSdxEnable set, an AccountHint dialog comes first and its button
						// leads to the risk check; without a hint, the risk check runs at once.
						if (mobileApp.qqSdxEnable) {
							// 判断返回提示信息中是否有AccountHint字段
							String accountHint;
							if (!TextUtils.isEmpty(accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint)) {
								Bundle bundleTmp = new Bundle();
								bundleTmp.putString("dialog_content", accountHint);
								bundleTmp.putString("dialog_button", getString(R.string.ql_ok));
								final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundleTmp);
								dialogFragment.setButtonListener(v -> {
									dialogFragment.dismiss();
									showRiskInfo();
								});
								dialogFragment.show(getSupportFragmentManager(), "accounthint");
							} else {
								showRiskInfo();
							}
						} else {
							finishLogin();
						}
						break;
					// The server confirmed the new command password from modfiyPwd, so the session
					// starts without another login.
					case 25: // 修改口令成功
						showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
						app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
						app.isTradeLogin = true;
						startTradeSession();
						saveLoginTime();
						finish();
						break;
				}
				break;
			// Error text; skipped when the base class flags isSubHandError, though the captcha is
			// still renewed.
			case 102:
				if (m.obj instanceof String) {
					String strpath = (String) m.obj;
					if (!isSubHandError) {
						// For broker 34, a machine-binding reply switches safeType to 1 and
						// resends the login silently with the loading box still up; the safeType
						// != 1 check allows only one retry.
						if (iniFile.getInt("login", "qsdm", 0) == 34) {
							if (strpath.contains("您的账户已做过机器绑定") && safeType != 1) {
								DebugLog.logError("您的账户已做过机器绑定");
								// 做好机器绑定
								safeType = 1;
								loginAsync(accountName, tradePwd, accountType);
								return;
							}
						}
						dismissLoading();// 去掉进度框
						if (strpath.contains("连接交易服务器失败")) {
							showConnectFailDialog("连接交易服务器失败!");
							return;
						} else {
							// The toast is skipped while the connection-failure dialog is on
							// screen.
							if (dialog == null || !dialog.isShowing()) {
								showToast((String) m.obj);
							}
						}
					}
				}
				refreshAuthCode();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled child, including SMS verification (request 1) and account management
		// (request 0), closes this screen as well.
		if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
		// 577 is the account management result carrying a chosen account; it refills both
		// zjzhAccount and the masked field.
		if(resultCode == 577){
			zjzhAccount = data.getStringExtra("account_qq_zjzh");
			accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
			accountEdit.setSelection(accountEdit.getText().toString().trim().length());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Checks run in order: network, account, password, captcha, then the phone-state
			// permission, and the first failure stops the login.
			case R.id.btn_login_trade:
				String account = accountEdit.getText().toString().trim();
				tradePwd = pwdEdit.getText().toString().trim();
				if (!DeviceInfoUtil.isNetworkAvailable(this)) {
					showToast("请检查网络是否连接!");
					return;
				} else if (TextUtils.isEmpty(account)) {
					showToastMessage("输入账户不能为空！");
					return;
				} else {
					// The typed text and the stored full account both go to fallbackIfMasked, so
					// the masked value that initListener displayed can still stand for
					// zjzhAccount.
					accountName = StringUtils.fallbackIfMasked(account, zjzhAccount);
				}
				if (TextUtils.isEmpty(tradePwd)) {
					showToastMessage("输入密码不能为空！");
					return;
				}
				if (!checkAuthCode()) {// 验证验证码是不是正确的
					return;
				}
				// 验证是否授予读取手机状态的权限
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
						!= PackageManager.PERMISSION_GRANTED) {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
				} else {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					connectTrade(serverAddrs);
				}
				break;
			case R.id.layout_loginqq_on:
				popupWindow = new LoginProgressPopup(this, 0);
				//设置动画
				popupWindow.setAnimationStyle(R.style.PopupAnimation);
				//判断弹出窗口是否存在，存在就取消掉
				if (popupWindow.isShowing()) {
					popupWindow.dismiss();
				} else {
					//从底部弹出窗口
					popupWindow.showAtLocation(loginQqLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
					popupWindow.isShowing();
					popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
						@Override
						public void onLogin(String value) {
							// The chosen duration is shown, saved encrypted for the next visit,
							// and set as app.ProgressTimeQQ.
							minuteView.setText(value + "分钟");
							app.spUtils.putEncryptedString("ProgressTimeQQ_progress", value);
							app.ProgressTimeQQ = value;
						}
					});
				}
				break;
			case R.id.tv_back:// 返回
				// Reports cancellation only to callers from pages 2 and 9 before closing.
				setCancelResult();
				finish();
				break;
			case R.id.iv_user:
				// 跳转账号管理界面
				Intent intent = new Intent(this, AccountManageActivity.class);
				// Page code 13 tells account management who called; a chosen account returns as
				// result 577.
				intent.putExtra("from_which_page_account", 13);
				startActivityForResult(intent,0);
				break;
			case R.id.iv_authCode:// 点击更新验证码
				refreshAuthCode();
				break;
            case R.id.iv_accType:
				DebugLog.logInfo(TAG, "点击选择账号类型" + accTypeOptions.size());
                // With zero or one account type there is nothing to choose, so the tap is ignored.
                if (accTypeOptions.size() <= 1) {
                    return;
                }
                showAccountTypeChooser(accTypeOptions);
                break;
			case R.id.bt_check:
				if (authOptions.size() <= 1) {
					return;
				}
				showAuthCodeChooser(authOptions);
				break;
			case R.id.tv_clear:
				accountEdit.setText("");
				break;
		}
	}

	/**
	 * 类描述：账号边框变化监听
	 */
	TextWatcher accountWatcher = new TextWatcher(){
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is visible only while the account field has text.
			if (s.length() > 0) {
				clearView.setVisibility(View.VISIBLE);
			} else {
				clearView.setVisibility(View.GONE);
			}
		}

	};

    /**
     * 弹出账号类型选择列表
     */
    private void showAccountTypeChooser(final SparseArray<AuthOption> options) {
        // Labels are listed in config order, and the entry whose code equals accountType is
        // preselected; position 0 is used when none matches.
        String[] items = new String[options.size()];
        int selectAt = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).code == accountType) {
                selectAt = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(this);
        multiFunctionDialog.showListWithSelection(items, selectAt, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int pos) {
				// Saved as account_type_qq, which loadAccountConfig prefers on the next load.
				app.spUtils.putInt("account_type_qq", options.get(pos).code);
                accountType = options.get(pos).code;
                if(options.get(pos).code == 7){
					accTypeView.setText("账户类型(客户号)");
				} else {
					accTypeView.setText("账户类型(资金账号)");
				}
            }
        });
        multiFunctionDialog.show();
    }

	/**
	 * 弹出验证方式选择列表
	 */
	private void showAuthCodeChooser(final SparseArray<AuthOption> options) {
		// Same preselection rule as the account type chooser, matched against safeType.
		String[] items = new String[options.size()];
		int selectAt = 0;
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).code == safeType) {
				selectAt = i;
			}
			items[i] = options.get(i).label;
		}
		MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(this);
		multiFunctionDialog.showListWithSelection(items, selectAt, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int pos) {
				// Saved as auth_code_qq for updateAuthCodeView; code 0 switches to the picture
				// captcha with a fresh code, and any other code hides the picture and takes a
				// hidden numeric code instead.
				app.spUtils.putInt("auth_code_qq", options.get(pos).code);
				safeType = options.get(pos).code;
				if(options.get(pos).code == 0){
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeEdit.setHint("请输入验证码");
					refreshAuthCode();
				}else{
					authCodeImage.setVisibility(View.GONE);
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeEdit.setHint("请输入口令验证码");
					authCodeEdit.setText("");
				}
				checkButton.setText(item);
			}
		});
		multiFunctionDialog.show();

	}

	private class AuthOption {
        public int code;// 类型
        public String label = "";// 标签
    }

    // 修改口令的点击事件
    public void modfiyPwd(View view) {
        // The three fields come from the dialog view passed in, not from this activity's own
        // password field.
        EditText pwdEdit = view.findViewById(R.id.et_pwd);
        EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
        EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
        String pwd = pwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(pwd)) {
            showToastMessage("请输入原密码");
            return;
        }
        String newPwd = newPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(newPwd)) {
            showToastMessage("请输入新密码");
            return;
        }
        String confirmPwd = confirmPwdEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPwd)) {
            showToastMessage("请输入确认密码");
            return;
        }
        // The request is sent only when all three fields are filled and the new and confirmed
        // passwords match.
        if (!TextUtils.equals(newPwd, confirmPwd)) {
            showToastMessage("新密码与确认密码不一致,请重新输入");
        } else {
			// Kept before the request so that onMessage code 25 can store it as the new command
			// password.
			commandPwd = newPwd;
            sendModifyPwd(pwd, newPwd, 4);
        }
    }


	// 生成验证码，如果是调试环境则显示验证码的内容
	private void refreshAuthCode() {
		// Draws a new 4-character code and shows it as the captcha image's background.
		authCode = captchaMaker.generateCode(4);
		Drawable authCodeDrawable = captchaMaker.createCaptchaImage(authCode);
		authCodeImage.setBackgroundDrawable(authCodeDrawable);
        captchaMaker.createCaptchaImage(authCode).getBitmap().recycle();
			// In debug builds with the picture captcha, the code is typed in for the tester; in
			// other builds the field is cleared.
			if (QlMobileApp.getInstance().getIsDebug()) {
				// 验证码模式为图片
				if(safeType == 0){
					authCodeEdit.setText(authCode);
				}
			} else {
				authCodeEdit.setText("");
			}
	}

	private void finishLogin(){
		// loginType "1" forces a command-password change first; the session then starts when
		// onMessage receives code 25.
		if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
			showModifyPwdDialog(); // 弹出修改口令
		} else {// 登录成功后跳转到相关页面
			mobileApp.isTradeLogin = true;
			startTradeSession();
			saveLoginTime();
			finish();
		}
	}


	// 加载券商定制文件
	private void loadAccountConfig() {
		// 获取配置对象
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
        // 读取可用的登录方式
		String accounts = tradeCfg.getValue("login", "账号类型", "");
		String authcodes = tradeCfg.getValue("login", "安全方式", "");
		app.fileVersion = tradeCfg.getValue("base", "ver", "");
		DebugLog.logInfo(TAG, "账号类型:" + accounts);
		DebugLog.logInfo(TAG, "安全方式:" + authcodes);
        // An empty value still splits into one empty entry, so accTypeOptions always has an item
        // at 0 for the fallback below.
        String[] accSegs = accounts.split("\\|");
        authOptions.clear();
        accTypeOptions.clear();
        if (accSegs.length > 0) {
            for (int i = 0; i < accSegs.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(accSegs[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(accSegs[i], 2, ',');
                StringUtils.parseIntAtIndex(accSegs[i], 3, ',');
                accTypeOptions.put(i, option);
            }
        }
		// 获取上次使用的
        int authType = app.spUtils.getIntWithDefault("account_type_qq", -1);
        if (authType == -1) {
            authType = accTypeOptions.get(0).code;
        }
		if(authType == 7){
			accTypeView.setText("账户类型(客户号)");
		} else {
			accTypeView.setText("账户类型(资金账号)");
		}
        accountType = authType;
        // One option is built for every authSegs entry, keyed by position.
        String[] authSegs = authcodes.split("\\|");
        if (accSegs.length > 0) {
            for (int i = 0; i < authSegs.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(authSegs[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(authSegs[i], 3, ',');
                StringUtils.parseIntAtIndex(authSegs[i], 2, ',');
                authOptions.put(i, option);
            }
        }
        // Picks safeType and sets up the captcha row for the options just loaded.
        updateAuthCodeView();
	}


	// 保存账号信息
	private void replaceSavedAccount() {
		// Scans slots QQ_Account0..COUNTQQ and drops the first one holding this account, then
		// saves it into a new slot. For example, with COUNTQQ 2 and the account in slot 1, slot 1
		// is removed and slot 3 is written.
		for (int i = 0; i < app.COUNTQQ + 1; i++) {
			if (AccountStore.loadAccount(gson, storage, "QQ_Account" + i) != null
					&& TextUtils.equals(AccountStore.loadAccount(gson, storage, "QQ_Account" + i).accName, accountName)) {
				AccountStore.removeAccount(storage, "QQ_Account" + i);
				break;
			}
		}
		saveAccount();
		// The raised slot count is saved so initParams restores it next time.
		app.spUtils.putInt("QQACCOUNTVELUE",app.COUNTQQ);

	}
    // 更新视图
	private void updateAuthCodeView() {
		// 找到上次使用的
        if (authOptions.size() > 0) {
            // The saved security method wins; otherwise the first configured method is used.
            int authType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
            if (authType == -1) {
                authType = authOptions.get(0).code;
            }
			// With a single method its code is forced; the chooser button is hidden only when that
			// method is the picture captcha.
			if (authOptions.size() == 1) {
				authType = authOptions.get(0).code;
				if (authOptions.get(0).code == 0) {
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
					checkButton.setText(authOptions.get(0).label);
				}
			} else {
				// With several methods the button shows the label of the matching code; if no code
				// matches, the label is left unchanged.
				for (int i = 0; i < authOptions.size(); i++) {
					if (authOptions.get(i).code == authType) {
						checkButton.setText(authOptions.get(i).label);
						break;
					}
				}
				if(authType == 0){
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeImage.setVisibility(View.VISIBLE);
					checkButton.setVisibility(View.VISIBLE);
					authCodeEdit.setHint("请输入验证码");
				}else{
					authCodeImage.setVisibility(View.GONE);
					checkButton.setVisibility(View.VISIBLE);
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeEdit.setHint("请输入口令验证码");
					authCodeEdit.setText("");
				}
			}
            // The result becomes safeType, which checkAuthCode and doLogin read.
            safeType = authType;
        }
	}

	// 保存一个账号信息
	private void saveAccount() {
		// The count is raised first, so the new account goes into the slot after the highest one
		// used.
		app.COUNTQQ += 1;
		Account account = new Account();
		account.accName = accountName;
		account.accPwd = tradePwd;
		// Records each stock holder account from the login reply under the saved account.
		for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
			Shares shares = new Shares();
			String shaName = stockHolderInfo.gdzh;
			shares.shaName = shaName;
			account.lst.add(shares);
		}
		AccountStore.saveAccount(account, gson, storage, "QQ_Account" + app.COUNTQQ);
	}

	// 选择券商的点击监听
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.rl_account) {
				// The chosen broker comes back as a BrokersEvent, handled by onEvent.
				startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
			}
		}
	};

	/**
	 * 选择券商后的回调
     */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent brokersEvent) {
		BrokersInfo brokersInfo = brokersEvent.getBrokers();
		if (brokersInfo == null) return;
		applyBroker(brokersInfo);
		// Cached so that initBrokers applies this broker on the next visit.
		app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
		app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122: {
				// Either way the connection proceeds: with permission the real identifiers are
				// read, without it fixed placeholder values are sent.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					connectTrade(serverAddrs);
				} else {
					// 获取不到IMEI
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					connectTrade( serverAddrs);
				}
				break;
			}
		}
	}
	// 发送风险提示的交互结果
	private void sendMutualInfo(String mutualValue) {
		// Installs the handler so the reply reaches onMessage, then sends the fund account, trade
		// password and the pressed button's key.
		mobileApp.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		AccountInfo.BasicInfo basicInfo = mobileApp.qqAccountInfo.mBasicInfo;
		sdxInfo.zjzh = basicInfo.ZJZH;
		sdxInfo.tradePwd = basicInfo.PassWord;
		sdxInfo.mutualValue = mutualValue;
		mobileApp.mTradeqqNet.requestSdx4(sdxInfo);
	}

	// 登录成功后对风险提示对话框进行判断并显示
	private void showRiskInfo() {
		String riskInfo = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
		// With no risk text the login finishes at once.
		if (!TextUtils.isEmpty(riskInfo)) { // 如果需要进行风险提示
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", riskInfo);
			// The button set is described by the server's MutualInfo field.
			bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);

			final SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
			// 判断forceRiskBJ条件
			final String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
			dialogFragment.setButtonListener(button -> {
				dialogFragment.dismiss();
				// ForceRiskBJ empty or "0": key "0" keeps the user on this screen, and any other
				// key finishes the login.
				if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
					if ("0".equals(button.key)) {
						return;
					} else {
						finishLogin();
					}
				}
				// 强制风险提示，区分返回码
				if ("1".equals(forceRiskBj)) {
					if ("0".equals(button.key)) {
						// 点击取消后不跳转走人
						return;
					} else if ("1".equals(button.key) || "2".equals(button.key)) {
						// 点击取消后跳转走人
						finishLogin();
					} else if ("3".equals(button.key) || "4".equals(button.key)){
						// 点击了协议内容，对协议进行判断并跳转相应内容
						// 首先获取到相应的参数
						String qqbIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
						// 判断该值是网址还是协议名称
						if (!TextUtils.isEmpty(qqbIniUrl)) {
							// 判断协议的形式，若不以"http", "https"开头则显示为ini形式
							if (!qqbIniUrl.toLowerCase().startsWith("http") && !qqbIniUrl.toLowerCase().startsWith("https")) {
								protocolIndex = qqbIniUrl.split(",")[1].substring(0, 1);
								DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
								try {
									Intent intent = new Intent(MinShengLoginForQQActivity.this, RiskCheckActivity.class);
									Bundle bundle1 = new Bundle();
									bundle1.putString("protical_index", protocolIndex);
									bundle1.putInt("from_where", 1);
									intent.putExtras(bundle1);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// 跳转到浏览器
								// 注意，使用此方法说明挂的是网页，不是本地协议
								Intent intent =new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri contentUrl = Uri.parse(qqbIniUrl);
								intent.setData(contentUrl);
								startActivity(intent);
							}
						}
					}
				}

				// 若forceRiskBj为2则不同处理
				String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
				// ForceRiskBJ "2": key "0" only reports the choice (when MutualBJ is "1"), "1" or
				// "2" reports it and then finishes, and "3" or "4" opens the agreement as above.
				if ("2".equals(forceRiskBj)) {
					if ("0".equals(button.key)) {
						// MutualBJ为1则发送交互结果
						if ("1".equals(mutualBj)) {
							sendMutualInfo(button.key);
						}
					} else if ("1".equals(button.key) || "2".equals(button.key)) {
						// 点击返回或取消，转而判断MutualBJ的值来进行决定是否进行请求
						if ("1".equals(mutualBj)) {
							sendMutualInfo(button.key);
							finishLogin();
						} else {
							finishLogin();
						}
					} else if ("3".equals(button.key) || "4".equals(button.key)){
						// 点击了协议内容，对协议进行判断并跳转相应内容
						// 首先获取到相应的参数
						String qqbIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
						// 判断该值是网址还是协议名称
						if (!TextUtils.isEmpty(qqbIniUrl)) {
							// 判断协议的形式，若不以"http", "https"开头则显示为ini形式
							if (!qqbIniUrl.toLowerCase().startsWith("http") && !qqbIniUrl.toLowerCase().startsWith("https")) {
								protocolIndex = qqbIniUrl.split(",")[1].substring(0, 1);
								DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
								try {
									Intent intent = new Intent(MinShengLoginForQQActivity.this, RiskCheckActivity.class);
									Bundle bundle1 = new Bundle();
									bundle1.putString("protical_index", protocolIndex);
									bundle1.putInt("from_where", 1);
									intent.putExtras(bundle1);
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// 跳转到浏览器
								// 注意，使用此方法说明挂的是网页，不是本地协议
								Intent intent =new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri contentUrl = Uri.parse(qqbIniUrl);
								intent.setData(contentUrl);
								startActivity(intent);
							}
						}
					}
				}
			});

			dialogFragment.show(getSupportFragmentManager(), "riskInfo");

		} else {
			finishLogin();
		}
	}

	/**
	 * 检查验证码输入是否有效
     */
	private boolean checkAuthCode() {
		// Any method other than the picture captcha is checked by the server, so nothing is
		// checked here.
		if(safeType != 0){//安全方式为口令时
			return true;
		}else{
			String authCodeInput = authCodeEdit.getText().toString().trim();
			// Mode 0, and any mode other than 1, accepts the input. In mode 1 the match is exact,
			// so with the code "1234" on screen, typing "1235" shows an error, draws a new code
			// and returns false.
			switch (authCodeMode) {
				case 0:
					return true;
				case 1:
					if (authCodeInput.length() < 1) {
						showToast("请输入验证码!");
						return false;
					} else if (!authCode.equals(authCodeInput)) {
						showToast("验证码不正确!");
						refreshAuthCode();
						return false;
					}
			}
			return true;
		}
	}

	/**
	 * 在后台获取IP后进行登录操作
	 */
	public void loginAsync(final String account, final String pwd, final int type) {
		// The IP lookup and doLogin run inside the CallbackUtil callback rather than directly in
		// onMessage.
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				doLogin(account, pwd, type, DeviceInfoUtil.getIpAddress());
			}
		});
	}

	/**
	 * 登录操作
	 */
	private void doLogin(String account, String pwd, int type, String ip) {
		DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
		// Installs this activity's handler so the login reply comes back through onMessage.
		app.mTradeqqNet.setHandler(handler);
		TradeLoginBean tradeLoginBean = new TradeLoginBean();
		tradeLoginBean.type = type;
		tradeLoginBean.att = 6;
		tradeLoginBean.market = 0;
		tradeLoginBean.account = account;
		tradeLoginBean.tradePwd = pwd;
		tradeLoginBean.phone = app.spUtils.getString2("phone");
		tradeLoginBean.ip = ip;
		tradeLoginBean.mac = DeviceInfoUtil.getMacAddress2(MinShengLoginForQQActivity.this);
		tradeLoginBean.imei = app.IMEI;
		tradeLoginBean.imsi = app.IMSI;
		tradeLoginBean.iccid = app.ICCID;
		tradeLoginBean.lineNumber = app.LINENUMBER;
		tradeLoginBean.version = "V5.4.0.63(20210309)";
		tradeLoginBean.code_yyb = app.yybCode;
		tradeLoginBean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
		// Only safeType 4 sends the typed code as safePwd; every other method sends it empty.
		switch (safeType){
			case 4:
				tradeLoginBean.safeType = safeType;
				tradeLoginBean.safePwd = authCodeEdit.getText().toString().trim();
				break;
			default:
				tradeLoginBean.safeType = safeType;
				tradeLoginBean.safePwd = "";
		}
		tradeLoginBean.fileVersion = app.fileVersion;
		app.mTradeqqNet.requestLogin(tradeLoginBean);// 发送登录请求
		// The whole request, trade password included, is saved encrypted under qqlogin_info.
		app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(tradeLoginBean));
	}

	/**
	 * 登录成功后保存账号、启动心跳并跳转到相关页面
	 */
	private void startTradeSession() {
		// 登录成功后数据存储
		app.spUtils.putEncryptedString("account_qq", accountName);
		replaceSavedAccount();
		// The heartbeat is started on its own thread, and only when the trade connection exists.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 启动心跳包定时发送信息
				if (mobileApp != null && mobileApp.mTradeqqNet != null) {
					mobileApp.mTradeqqNet.startHeartbeat();
					DebugLog.logDebug(TAG, "run: 开始发送心跳");
				}
			}
		}).start();
		// 有值时需要跳转到相关的页面
		if (fromPage == 2) {
			setResult(Activity.RESULT_OK);
		}else if(fromPage == 3){
			finish();
		}else if(fromPage == 7){//查询历史委托
			startActivity(new Intent(MinShengLoginForQQActivity.this,
					QueryHistoryOrderActivity.class));
		}else if(fromPage == 5){//锁定解锁界面
			startActivity(new Intent(this,LockUnlockActivity.class));
		}else if(fromPage == 8){//行权页面
			startActivity(new Intent(this,ExerciseActivity.class));
		}else if(fromPage == 6){//资金划转
            startActivity(new Intent(MinShengLoginForQQActivity.this, BankTransferActivity.class));
		}else if (fromPage == 9) {
			setResult(Activity.RESULT_OK);
		} else if (fromPage == 12) {
			setResult(986);
		} else {
			if (fromPage == 13) {
				Intent intent = new Intent(this, TradeActivity.class);
				intent.putExtra("trade_index", 0);
				startActivity(intent);
			} else  if (fromPage == 15) {
				setResult(985);
			} else if (fromPage == 19) {
				Intent intent = getIntent();
				// 跳转到到QLPolicySelectActivity
				intent.setClass(this, QLPolicySelectActivity.class);
				startActivity(intent);
			} else if (fromPage == 10) {
				Intent intent = getIntent();
				intent.setClass(this, RiseFallActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * 修改密码
	 * @param pwd       老密码
	 * @param newPwd    新密码
	 * @param pwdType   密码类型
     */
	private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
		// Old and new passwords go with the fund account and the trade password saved at login;
		// the reply reaches onMessage as code 100, arg1 25.
		app.mTradeqqNet.setHandler(handler);
		ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
		AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
		modfiyPwdBean.zjzh = basicInfo.ZJZH;
		modfiyPwdBean.tradePwd = basicInfo.PassWord;
		modfiyPwdBean.pwd = pwd;
		modfiyPwdBean.newPwd = newPwd;
		modfiyPwdBean.pwdType = pwdType;
		app.mTradeqqNet.requestModifyPwd(modfiyPwdBean);
	}

	// 计算子字符串个数
	private int countSubstring(String src, String match) {
		// The -2 start value is turned into 0 on the first pass, and each later search starts one
		// past the previous hit. For "a|b|c" with "|", hits are found at 1 and 3, then the search
		// from 4 returns -1, so the result is 2.
		int index = -2;
		int count = 0;
		while (index != -1) {
			if (index == -2) {
				index = -1;
			}
			index += 1;
			index = src.indexOf(match, index);
			if (index != -1) {
				count += 1;
			}
		}
		return count;
	}

	private void showModifyPwdDialog() {
		// The inflated view is handed to modfiyPwd when the dialog is confirmed, so the password
		// fields are read from it.
		View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog multiFunctionDialog = new MultiFunctionDialog(MinShengLoginForQQActivity.this);
        multiFunctionDialog.setDialogTitle("修改口令");
		multiFunctionDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int pos) {
				modfiyPwd(view);
			}
		});
		multiFunctionDialog.show();
	}

	/**
	 * 按上次选择的地址过滤服务器地址，无匹配时返回全部
     */
	private List<String> filterAddresses(List<String> serverAddresses, String lastSelect) {
		// Keeps only the first address containing lastSelect. With no match, or an empty
		// lastSelect, the input list itself is returned.
		List<String> addrs = new ArrayList<>();
		if (!TextUtils.isEmpty(lastSelect)) {
			for (String add : serverAddresses) {
				if (add.contains(lastSelect)) {
					addrs.add(add);
					break;
				}
			}
		}
		if (addrs.size() == 0) {
			addrs = serverAddresses;
		}
		return addrs;
	}

	private void setCancelResult() {
		if (fromPage == 2) {
			setResult(Activity.RESULT_CANCELED);
		}else if(fromPage == 9){
			setResult(Activity.RESULT_CANCELED);
		}
	}

	/**
	 * 连接期权交易服务器
	 */
	private void connectTrade(List<String> serverAddresses) {
		// Reset so that a failure of this attempt can show the failure dialog again.
		addressDialogShowing = false;
		showLoading("登录中，请稍侯...");
		// Builds the connection from the given addresses; a null result means there was no address
		// to use.
		app.initQqTradeNet(serverAddresses);
		if (app.mTradeqqNet == null) {
			Toast.makeText(MinShengLoginForQQActivity.this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradeqqNet.setHandler(handler);
		// 判断是否断开连接
		boolean isDisConnect = app.mTradeqqNet.isSocketReady();
		DebugLog.logInfo(TAG, "是否断开连接：" + isDisConnect);
		if (!isDisConnect) {
			// 重新连接
			app.mTradeqqNet.requestVersion();
		} else {
			app.mTradeqqNet.startOptionConnect("20090514.01");
		}
	}
	/**
	 * 连接交易服务器失败
	 */
	private void showConnectFailDialog(String message){
		// Skipped while the server picker is open, so the two dialogs never stack.
		if (addressDialogShowing) {
			return;
		}
		try {
			// Any older dialog is removed first so only one is on screen.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog = null;
			}
			dialog = new DialogUtils(MinShengLoginForQQActivity.this, "提示", message, null, true);
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}

				@Override
				public void onClickOk() {
					// OK opens the server picker so the user can retry with another address.
					showServerAddressDialog();
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception ex) {
			DebugLog.logError(TAG + "--->DialogShow:" + ex.toString());
		}
	}
	/**
	 * 连接失败后，弹出服务器地址列表
	 */
	private void showServerAddressDialog() {
		// Lists the full stored address list, not the narrowed serverAddrs, so every server can be
		// picked.
		final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
		String selectAddress = app.mConnectAddress.qqAddress;
		if (addresses == null || addresses.size() < 1) {
			return;
		}
		List<String> names = new ArrayList<>();
		int defaultAt = 0;
		int i = 0;
		for (String add : addresses) {
			// Shows the second "|" field of each address; the one equal to the current connection
			// is marked and preselected.
			String name = StringUtils.extractToken(add, 2, '|');
			if (TextUtils.equals(add, selectAddress)) {
				name += " (当前连接服务器)";
				defaultAt = i;
			}
			names.add(name);
			i++;
		}
		addressDialogShowing = true;
		SingleChoiceDialog scd = new SingleChoiceDialog(this);
		scd.setDialogTitle("选择交易服务器");
		scd.setData(names, defaultAt, new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(String item, int which) {
				List<String> serverAddrs = new ArrayList<>();
				// Reconnects using only the chosen address.
				serverAddrs.add(addresses.get(which));
				DebugLog.logInfo("address==选择==>" + serverAddrs.get(0));
				connectTrade(serverAddrs);
				addressDialogShowing = false;
			}
		});
		// Closing the picker without a choice also clears the flag, so later failures can show
		// their dialog.
		scd.setOnDismissListener(d -> addressDialogShowing = false);
		scd.show();
	}
	// 保存本次登录时间
	private void saveLoginTime(){
		// Saved as text in yyyy-MM-dd HH:mm:ss format and encrypted under login_time_qq.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String timeNow = sdf.format(date);
		DebugLog.logError("当前时间：" + timeNow);
		app.spUtils.putEncryptedString("login_time_qq","" + timeNow);
	}
}
