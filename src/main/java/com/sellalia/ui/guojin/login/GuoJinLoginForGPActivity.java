/*
 * Drives the stock-account trading login screen: it restores the chosen broker and builds its
 * server list, reads account types, security methods and branches from the trade config, and sends
 * the login over app.mTradegpNet. Pressing login validates input, collects phone identifiers
 * (after a permission request if needed) and calls connectTrade. Replies come back through
 * onMessage, which sends the login request, then runs the account-hint, risk and command-password
 * dialogs before startTradeSession saves the account and routes by fromPage. Most state is shared
 * with QlMobileApp: gpAccountInfo, mTradegpNet, spUtils, yybCode and the device identifiers.
 */
package com.sellalia.ui.guojin.login;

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
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GuoJinLoginForGPActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = GuoJinLoginForGPActivity.class
			.getSimpleName();
	/**
	 * Branch spinner rows as "name,code" strings, filled by loadBranchConfig and read by
	 * BranchAdapter. A slot stays null when its config entry is empty. Being static, it is shared
	 * by every instance of the screen.
	 */
	private static String[] entries = null;
	private EditText userEdit, pwdEdit;
	private TextView minuteView;
	private RelativeLayout yyb_code;
	private LinearLayout layout_logingp_on;
	private ImageView iv_yyb2, account_imageView, iv_qsicon;
	private EditText authCodeEdit;
	private ImageView authCodeImage;
	private RelativeLayout authCodeLayout;
	private TextView clearView;
	private Button authTypeButton;
	private QlMobileApp mApp;
	private Spinner yybSpinner;
	/**
	 * Comes from the "from_which_page" extra, -1 when absent; it decides what startTradeSession
	 * and setCancelResult do on success or back.
	 */
	private int fromPage = -1;
	private DialogUtils dialog;
	private Button loginButton;
	private TextView backView, titleView;
	private TextView AccountTypeView, brokerNameView;
	/**
	 * account is what is sent and saved; zjzhAccount holds the unmasked stored account, because
	 * userEdit shows only the masked form.
	 */
	private String account, zjzhAccount, password;

	public Gson gson = new Gson();
	private BranchAdapter mAdapter = null;
	protected IniFile zhongtaiCfg;
	/**
	 * 1 when the trade config asks for a branch, otherwise -1; it gates the spinner and
	 * saveBranch.
	 */
	private int is_yingyebu = -1;
	private String yybString = "";
	/**
	 * Spinner position of the selected branch, set as a side effect of BranchAdapter.getView and
	 * saved as "Busines_Code" for getSavedBranchCode to restore.
	 */
	private int yybCodeId = -1;
	/**
	 * From the "LoginAuthCode" ini entry; only 1 shows the captcha row and makes validateAuthCode
	 * check input.
	 */
	private int authCodeModel = -1;
	private CaptchaGenerator AuthCodeGenerator = new CaptchaGenerator();
	private String authCodeText, commandPwd;
	LoginProgressPopup minutePopup;
	/**
	 * Addresses handed to connectTrade, already narrowed by filterAddresses to the user's chosen
	 * server when that one is in the list.
	 */
	private List<String> serverAddrs;
	public PreferenceHelper accountStore;

	private IniFile tradeCfg = null;
	/**
	 * Both arrays are keyed 0..n-1 in config order, so get(i) in the loops and choosers relies on
	 * those contiguous keys.
	 */
	private SparseArray<LoginItem> mLoginTypeItems = new SparseArray<GuoJinLoginForGPActivity.LoginItem>();
	private SparseArray<LoginItem> mAuthCodeItems = new SparseArray<GuoJinLoginForGPActivity.LoginItem>();

	/**
	 * Shows the clear button only while the account field has text.
	 */
	TextWatcher userNameTextChecker = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				clearView.setVisibility(View.VISIBLE);
			} else {
				clearView.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Registered by initBrokers only when no broker is active or the trade login flag is off.
	 */
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_account:
				startActivity(new Intent(appContext,
						QLSelectBrokersActivity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * account_Type becomes loginBean.type; safeType becomes loginBean.safeType, where 0 means the
	 * local image captcha and 4 sends the typed code as safePwd.
	 */
	private int account_Type, safeType;
	/**
	 * True while the server picker is open, so showErrorDialog stays silent and does not stack an
	 * error dialog over the picker.
	 */
	private boolean isSelServerAddr;

	/**
	 * Handles trade-connection replies posted to handler, which connectTrade, sendLoginRequest,
	 * sendModifyPwd and sendRiskValue all install. Every failure path ends in refreshAuthCode, so
	 * a failed attempt never reuses the old captcha.
	 */
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		// A connection failure. The network check picks the message: with a network the error
		// dialog offers a server choice, without one a plain toast is shown.
		case 205:
			dismissLoading();
			if (DeviceInfoUtil.isNetworkAvailable(activity)) {
				showErrorDialog("连接交易服务器失败!");
			} else {
				Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
			}
			refreshAuthCode();
			break;
		// Clears the logged-in flag; arg1 of 1 gets the connection-error dialog, any other arg1
		// shows the reply text when it is a String.
		case 107:
			app.isGpLogin = false;
			dismissLoading();
			if (msg.arg1 != 1) {
				Object obj = msg.obj;
				if (obj instanceof String) {
					showToastMessage((String) obj);
				}
			} else {
				showErrorDialog("连接交易服务器失败!");
			}
			refreshAuthCode();
			break;
		case 100:
			// The fields are read again here, not reused from the click, because the login request
			// is sent from this reply; the commandPwd read here is what the success branch stores.
			if (msg.arg2 == 146
					&& msg.arg1 == 0) {
				password = pwdEdit.getText().toString().trim();
				commandPwd = authCodeEdit.getText().toString().trim();
				loginAsync(account, password, account_Type);
			}// 登录成功
			else if (msg.arg1 == 1)
			{
				// The values actually used are copied into gpAccountInfo before any dialog,
				// because sendModifyPwd, sendRiskValue and the risk queries read ZJZH and PassWord
				// from there.
				dismissLoading();
				app.gpAccountInfo.mBasicInfo.safeType = safeType;
				app.gpAccountInfo.mBasicInfo.accountType = account_Type;
				app.gpAccountInfo.mBasicInfo.PassWord = password;
				app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
				// With gpSdxEnable the account hint, when present, must be confirmed before
				// checkRiskInfo; without it the risk step is skipped and proceedLogin runs at
				// once.
				if (mApp.gpSdxEnable)
				{
					String accountHint = mApp.gpAccountInfo.mBasicInfo.AccountHint;
					if (!TextUtils.isEmpty(accountHint))
					{
						Bundle bundle = new Bundle();
						bundle.putString("dialog_content", accountHint);
						bundle.putString("dialog_button",
								getString(R.string.ql_ok));
						SdxDialogFragment dialog = SdxDialogFragment
								.newInstance(bundle);
						dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener()
						{
							@Override
							public void onButtonClick(SdxDialogFragment.DialogButton button)
							{
								dialog.dismiss();
								checkRiskInfo();
							}
						});
						dialog.show(getSupportFragmentManager(), "accounthint");
					}
					else
					{
						checkRiskInfo();
					}
				}
				else
				{
					proceedLogin();
				}
			}
			else if (msg.arg1 == 25) {
				// arg1 25 is taken as the command-password change done from showCommandPwdDialog;
				// the new code kept by modfiyPwd replaces the stored one and the session starts.
				showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
				app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
				app.isGpLogin = true;
				startTradeSession();
				saveLoginTime();
				saveBranch();
				finish();
			}// 期权动态测评
			else if (msg.arg2 == 18
							&& msg.arg1 == 0
							&& msg.obj instanceof RecordSet)
			{
				// Only reached with arg1 0, since arg1 1 and 25 are tested first; the dialog body
				// is the Compwdforcmodiflag text from the account info.
				showAssessmentDialog(mApp.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
			}
			break;

		// Ignored entirely while the inherited isSubHandError flag is set.
		case 102:
			// 连接错误
			if (!isSubHandError) {
				if (msg.obj instanceof String) {
					String msgString = (String) msg.obj;
					// For broker code 34 a machine-binding refusal triggers one silent retry with
					// safeType 1. The safeType != 1 test stops a loop, and the early return keeps
					// the loading indicator up and the captcha unchanged for the retry.
					if (iniFile.getInt("login", "qsdm", 0) == 34
							&& msgString.contains("您的账户已做过机器绑定") && safeType != 1) {
						DebugLog.logError("您的账户已做过机器绑定");
						safeType = 1;
						loginAsync(account, password, account_Type);
						return;
					}
					dismissLoading();
					// 服务器异常
					if (msgString.contains("连接交易服务器失败")) {
						showErrorDialog("连接交易服务器失败!");
						return;
					} else {
						if (dialog == null || !dialog.isShowing()) {
							showToast((String) msg.obj);
						}
					}

				}
			}
			refreshAuthCode();
			break;

		default:
			break;
		}

	}

	/**
	 * Binds the views; findViewById needs the layout that initData sets with setContentView to be
	 * in place first.
	 */
	@Override
	protected void initParams() {
		fromPage = getIntent().getIntExtra("from_which_page", -1);
		authCodeModel = iniFile.getInt("LoginAuthCode", "authcode", 0);

		backView = findViewById(R.id.tv_back);
		titleView = findViewById(R.id.tv_title);
		brokerNameView = findViewById(R.id.tv_qs);
		iv_qsicon = findViewById(R.id.iv_qsicon);
		userEdit = findViewById(R.id.et_user);
		pwdEdit = findViewById(R.id.et_pwd);
		AccountTypeView = findViewById(R.id.tv_type);
		loginButton = findViewById(R.id.btn_login_trade);
		layout_logingp_on = findViewById(R.id.layout_logingp_on);
		minuteView = findViewById(R.id.tv_logingp_minute);
		yybSpinner = findViewById(R.id.spinner_yyb);
		TextView QsView = findViewById(R.id.tv_yyb);
		yyb_code = findViewById(R.id.rl_yyb_code);
		iv_yyb2 = findViewById(R.id.iv_yyb2);
		account_imageView = findViewById(R.id.iv_user);
		authCodeEdit = findViewById(R.id.et_authCode);
		authCodeImage = findViewById(R.id.iv_authCode);
		authCodeLayout = findViewById(R.id.rl_login_authcode);
		clearView = findViewById(R.id.tv_clear);
		accountStore = PreferenceHelper.getInstance(this);
		// Restores the number of saved account slots that saveAccount scans and extends.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
		authTypeButton = findViewById(R.id.bt_check);
		userEdit.addTextChangedListener(this.userNameTextChecker);

	}

	@Override
	protected void initView() {

	}

	/**
	 * Makes a new 4-character code and sets its rendered image as the captcha background.
	 */
	private void refreshAuthCode() {
		authCodeText = AuthCodeGenerator.generateCode(4);
		authCodeImage.setBackgroundDrawable(AuthCodeGenerator
				.createCaptchaImage(authCodeText));
		AuthCodeGenerator.createCaptchaImage(authCodeText).getBitmap()
				.recycle();
		// In debug builds the code is pre-filled, but only in captcha mode; outside debug the
		// field is always cleared.
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (safeType == 0) {
				authCodeEdit.setText(authCodeText);
			}
		} else {
			authCodeEdit.setText("");
		}
	}

	/**
	 * Resets the picker flag, builds the trade connection from addrs and routes its replies to
	 * onMessage. A null connection means there was nothing to connect to, so the loading indicator
	 * is removed.
	 */
	private void connectTrade(List<String> addrs) {
		isSelServerAddr = false;
		showLoading("登录中，请稍侯...");
		app.initGpTradeNet(addrs);
		if (app.mTradegpNet == null) {
			Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradegpNet.setHandler(handler);
		DebugLog.logInfo(TAG,
				"是否断开连接："
						+ app.mTradegpNet
								.checkWorker());
		// When checkWorker returns false the connection is made with connectWithVersion; otherwise
		// connectTrade is called with the fixed protocol version string.
		if (!app.mTradegpNet.checkWorker()) {
			app.mTradegpNet.connectWithVersion();
		} else {
			app.mTradegpNet.connectTrade("20090514.01");
		}
	}

	/**
	 * Reads the login options from the trade config, fetching it only if none is cached.
	 */
	private void loadAccountConfig() {

		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}

		String loginType = tradeCfg.getValue("login", "账号类型", "");
		String safeType = tradeCfg.getValue("login", "安全方式", "");

		app.fileVersion = tradeCfg.getValue("base", "ver", "");

		// split on an empty string still yields one empty element, so the length test always
		// passes and get(0) below always finds an item. Two '|'-separated entries give keys 0 and
		// 1. The third field is parsed, but its value is dropped.
		String[] logins = loginType.split("\\|");

		mLoginTypeItems.clear();
		if (logins.length > 0) {
			for (int i = 0; i < logins.length; i++) {
				LoginItem item = new LoginItem();
				item.name = StringUtils.extractToken(logins[i], 1, ',');
				item.type = StringUtils.parseIntAtIndex(logins[i], 2, ',');
				StringUtils.parseIntAtIndex(logins[i], 3, ',');
				mLoginTypeItems.put(i, item);
			}
		}

		// A saved "account_type_gp" wins; the -1 default falls back to the first listed type. Type
		// 7 is labelled customer number, every other type fund account.
		int accountType = app.spUtils.getIntWithDefault("account_type_gp", -1);
		if(accountType == -1){
			accountType = mLoginTypeItems.get(0).type;
		}
		if (accountType == 7) {
			AccountTypeView.setText("账户类型(客户号)");
		} else {
			AccountTypeView.setText("账户类型(资金账号)");
		}

		this.account_Type = accountType;

		// Security methods use the opposite field order from account types: the name comes from
		// field 1 and the type from field 3.
		String[] checks = safeType.split("\\|");

		mAuthCodeItems.clear();

		if (logins.length > 0) {
			for (int i = 0; i < checks.length; i++) {
				LoginItem item = new LoginItem();
				item.name = StringUtils.extractToken(checks[i], 1, ',');
				item.type = StringUtils.parseIntAtIndex(checks[i], 3, ',');
				StringUtils.parseIntAtIndex(checks[i], 2, ',');
				mAuthCodeItems.put(i, item);
			}
		}
		// applyAuthCodeMode needs mAuthCodeItems filled first; branch setup comes last.
		applyAuthCodeMode();
		loadBranchConfig();

	}

	/**
	 * Does nothing when no security method is configured, leaving the safeType field as it was.
	 * The local safeType shadows the field until it is assigned at the end.
	 */
	private void applyAuthCodeMode() {
		int safeType = -1;
		if (mAuthCodeItems.size() > 0) {
			safeType = app.spUtils.getIntWithDefault("auth_code_gp", -1);
			if(safeType == -1){
				safeType = mAuthCodeItems.get(0).type;
			}

			// With several methods the saved "auth_code_gp" choice is honoured and the switch
			// button stays visible. If the saved type matches no entry, the button keeps its old
			// text.
			if (mAuthCodeItems.size() != 1) {
				for (int i = 0; i < mAuthCodeItems.size(); i++) {
					if (mAuthCodeItems.get(i).type == safeType) {
						authTypeButton.setText(mAuthCodeItems.get(i).name);
						break;
					}
				}
				if (safeType == 0) {
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeImage.setVisibility(View.VISIBLE);
					authTypeButton.setVisibility(View.VISIBLE);
					authCodeEdit.setHint("请输入验证码");
				} else {
					authCodeImage.setVisibility(View.GONE);
					authTypeButton.setVisibility(View.VISIBLE);
					authCodeEdit
							.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeEdit.setHint("请输入口令验证码");
					authCodeEdit.setText("");
				}
			} else {
				// With one method the saved choice is ignored, and the switch button is hidden for
				// the image captcha because there is nothing to switch to.
				safeType = mAuthCodeItems.get(0).type;

				if (mAuthCodeItems.get(0).type == 0) {
					authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
					authTypeButton.setVisibility(View.GONE);
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeEdit.setHint("请输入验证码");

				} else {
					authCodeImage.setVisibility(View.GONE);
					authTypeButton.setVisibility(View.VISIBLE);
					authCodeEdit
							.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeEdit.setHint("请口令验证码");
					authCodeEdit.setText("");
					authTypeButton.setText(mAuthCodeItems.get(0).name);
				}
			}
			this.safeType = safeType;
		}

	}

	/**
	 * The spinner appears only when the config value is exactly "yes"; any other value, including
	 * the "no" default, hides it.
	 */
	private void loadBranchConfig() {
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
		String coun_ga_yyb = tradeCfg.getValue("login", "是否需要设置营业部",
				"no");
		if (TextUtils.equals(coun_ga_yyb, "yes")) {
			is_yingyebu = 1;
		} else {
			is_yingyebu = -1;
		}
		if (is_yingyebu == 1) {
			yyb_code.setVisibility(View.VISIBLE);
			zhongtaiCfg = app.getTradZtMIniFile();
			// With DepAccount = 2, the keys dep1 and dep2 fill entries[0] and entries[1] as
			// "name,code", where the code is field 3 of each node.
			int counts = zhongtaiCfg.getInt("trade_zhongtai", "DepAccount", 0);
			entries = new String[counts];

			for (int index = 0; index < counts; index++) {
				int order = index + 1;
				String key = "dep" + order;
				String strNodes = zhongtaiCfg.getValue("trade_zhongtai", key,
						"");

				if (strNodes.length() > 0) {
					String name = StringUtils.extractToken(strNodes, 1, ',');
					int code = StringUtils.parseIntAtIndex(strNodes, 3, ',');
					entries[index] = name + "," + code;

				}
			}
			mAdapter = new BranchAdapter();
			yybSpinner.setAdapter(mAdapter);
			// Restores the previously saved spinner position; binding the selected row then sets
			// yybCodeId and app.yybCode.
			yybSpinner.setSelection(getSavedBranchCode());

		} else {
			yyb_code.setVisibility(View.GONE);
		}

	}

	/**
	 * Appending "" to an int never gives an empty string, so the saved "Busines_Code" value is
	 * always returned; it holds the spinner position written by saveBranch.
	 */
	private int getSavedBranchCode() {
		int index = 0;
		String yybJi = app.spUtils.getInt("Busines_Code") + "";
		if (!TextUtils.isEmpty(yybJi)) {
			index = app.spUtils.getInt("Busines_Code");
		}
		return index;
	}

	/**
	 * Lists the saved broker servers by the second '|' token of each entry and preselects the one
	 * that is currently connected. Picking one reconnects using only that address. Nothing is
	 * shown when the list is null or empty.
	 */
	private void showServerPicker() {
		List<String> addrs = app.spUtils
				.getStringList("addr_trade_gp");
		String connectedAddr = app.mConnectAddress.gpAddress;

		if (addrs != null && addrs.size() >= 1) {

			List<String> tradeNames = new ArrayList<String>();

			int bFlag = 0;
			int index = 0;
			for (String tradeAddr : addrs) {
				String name = StringUtils.extractToken(tradeAddr, 2, '|');

				if (TextUtils.equals(tradeAddr, connectedAddr)) {
					name = name + " (当前连接服务器)";
					bFlag = index;
				}

				tradeNames.add(name);

				index++;
			}

			isSelServerAddr = true;
			SingleChoiceDialog choiceDlg = new SingleChoiceDialog(this);
			choiceDlg.setDialogTitle("选择交易服务器");
			choiceDlg.setData(tradeNames, bFlag,
					new SingleChoiceDialog.OnChoiceListener() {

						@Override
						public void onChoiceSelected(String selText,
								int selIndex) {
							List<String> strings = new ArrayList<String>();
							strings.add(addrs.get(selIndex));

							DebugLog.logInfo("address==选择==>" + strings.get(0));

							connectTrade(strings);

							isSelServerAddr = false;

						}
					});
			choiceDlg.setOnDismissListener(d -> isSelServerAddr = false);
			choiceDlg.show();

		}

	}

	/**
	 * loginType "1" forces a command-password change before trading; any other value enters the
	 * session directly.
	 */
	private void proceedLogin() {
		if("1".equals(app.gpAccountInfo.mBasicInfo.loginType)){
			showCommandPwdDialog();
		}else{
			app.isGpLogin = true;
			startTradeSession();
		}
	}

	/**
	 * The dialog's confirm action only validates and sends; whether it closes is left to
	 * MultiFunctionDialog.
	 */
	private void showCommandPwdDialog() {
		View pwdView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog pwdDialog = new MultiFunctionDialog(this);
		pwdDialog.setDialogTitle("修改口令");
		pwdDialog.showCustomView(pwdView,
				new MultiFunctionDialog.ItemSelectListener() {
					@Override
					public void onItemSelected(String choiceString,
							int position) {
						modfiyPwd(pwdView);
					}
				});
		pwdDialog.show();
	}

	/**
	 * All three fields must be filled and the new and confirm values equal. The new code is kept
	 * in commandPwd before sending, so the arg1 25 reply in onMessage can store it.
	 */
	public void modfiyPwd(View view) {
		EditText oldPwdEdit = view.findViewById(R.id.et_pwd);
		EditText newPwdEdit = view.findViewById(R.id.et_newPwd);
		EditText confirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
		String oldPwd = oldPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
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
		if (!TextUtils.equals(newPwd, confirmPwd)) {
			showToastMessage("新密码与确认密码不一致,请重新输入");
			return;
		}
		commandPwd = newPwd;
		sendModifyPwd(oldPwd, newPwd, 4);
	}

	/**
	 * Needs a completed login, because the account and trade password come from gpAccountInfo.
	 */
	private void sendModifyPwd(String pwd, String newPwd, int pwdType) {
		app.mTradegpNet.setHandler(handler);
		ModfiyPwdBean bean = new ModfiyPwdBean();
		bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		bean.pwd = pwd;
		bean.newPwd = newPwd;
		bean.pwdType = pwdType;
		app.mTradegpNet.changePassword(bean);
	}

	/**
	 * Shows the risk notice with buttons defined by MutualInfo; with no RiskInfo the login just
	 * proceeds. Every button refreshes the captcha and closes the notice before acting on its key.
	 */
	private void checkRiskInfo() {
		String riskInfo = mApp.gpAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content",riskInfo);
			bundle.putString("dialog_button",mApp.gpAccountInfo.mBasicInfo.MutualInfo);

			SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
			String forceriskbj = mApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
			dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton button)
				{
					refreshAuthCode();
					dialog.dismiss();
					String mutualbj = mApp.gpAccountInfo.mBasicInfo.MutualBJ;
					// Key 0 only reports the choice (when MutualBJ is "1") and stays on this
					// screen; keys 1 and 2 report when required, then continue the login.
					if ("0".equals(button.key))
					{
						if ("1".equals(mutualbj))
						{
							sendRiskValue(button.key);
						}
					}
					else if ("1".equals(button.key)
							|| "2".equals(button.key))
					{
						if ("1".equals(mutualbj))
						{
							sendRiskValue(button.key);
							proceedLogin();
						}
						else
						{
							proceedLogin();
						}
					}
					else if ("3".equals(button.key)
							|| "4".equals(button.key))
					{
						// Any URL starting with http, https included, opens in an external viewer;
						// any other non-empty value opens RiskCheckActivity with from_where 2.
						String qqbiniurl = mApp.gpAccountInfo.mBasicInfo.QQBIniURL;
						if (!TextUtils.isEmpty(qqbiniurl))
						{
							if (qqbiniurl.toLowerCase().startsWith("http") || qqbiniurl
									.toLowerCase().startsWith("https"))
							{
								Intent intent = new Intent();
								intent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(qqbiniurl);
								intent.setData(content_url);
								startActivity(intent);
							}
							else
							{
								try
								{
									Intent intent = new Intent(GuoJinLoginForGPActivity.this,
											RiskCheckActivity.class);
									Bundle bundle1 = new Bundle();
									bundle1.putInt("from_where", 2);
									intent.putExtras(bundle1);
									startActivity(intent);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					// 风险等级对照表
					else if ("99".equals(button.key))
					{
						// The risk table reopens this risk notice once it is confirmed.
						showRiskTable();
					}
					else if ("8".equals(button.key))
					{
						TradeBaseBean bean = new TradeBaseBean();
						bean.zjzh = mApp.gpAccountInfo.mBasicInfo.ZJZH;
						bean.tradePwd = mApp.gpAccountInfo.mBasicInfo.PassWord;
						app.mTradegpNet.sendBaseQuery(bean);
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "riskInfo");
		}
		else
		{
			proceedLogin();
		}
	}

	/**
	 * Shows the broker name and the logo "appicon_" + qsdm, using login_icon when no such mipmap
	 * exists. It then rebuilds the broker's server list and reloads the config that belongs to it.
	 */
	private void applyBroker(BrokersInfo broker) {
		brokerNameView.setText(broker.qsName);
		app.mBrokersInfo = broker;

		String logoId = "appicon_" + broker.qsdm;

		int id = getResources().getIdentifier(logoId, "mipmap",
				appContext.getPackageName());

		DebugLog.logInfo(TAG, "imgId:" + id);

		if (id == 0) {
			id = R.mipmap.login_icon;
		}

		iv_qsicon.setImageResource(id);

		Set<String> serverAddrList = new HashSet<String>();
		// 先加载公网地址再加载本地配置地址,然后进行去重
		String serverAddrs = app.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrs)) {
			DebugLog.logInfo(TAG, "serverAddrList="
					+ serverAddrs);

			// Entries are looked up as addr1..addrN, where N is the number of '|' separators; the
			// scan stops at the first missing key.
			int count = countOccurrences(serverAddrs, "|");

			for (int i = 1; i <= count; i++) {
				String validAddr = StringUtils.extractField(serverAddrs, "addr"
						+ i, '=', ',');
				if (TextUtils.isEmpty(validAddr)) {
					break;
				}
				// Only entries that mention this broker's name and are not option ("期权") servers
				// are kept, each as its whole entry.
				if (validAddr.contains(broker.qsName)) {
					if (!validAddr.contains("期权")) {
						DebugLog.logInfo(TAG, "serveraddr:" + validAddr);
						serverAddrList.add(validAddr);
					}
				}
			}
		}
		// The bundled brokers.cfg addresses are merged into the same HashSet, which removes
		// duplicates but keeps no order.
		IniFile localConfig = new IniFile();
		String string = localConfig.readAsset(appContext, "brokers.cfg");
		localConfig.parse(string);

		String addrList = localConfig.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addrList);
		int count = countOccurrences(addrList, "|");
		for (int i = 1; i <= count; i++) {
			String validAddr = StringUtils.extractField(addrList, "addr" + i,
					'=', ',');
			if (TextUtils.isEmpty(validAddr)) {
				break;
			}
			if (validAddr.contains(broker.qsName)) {
				if (!validAddr.contains("期权")) {
					DebugLog.logInfo(TAG, "localaddr:" + validAddr);
					serverAddrList.add(validAddr);
				}
			}
		}
		List<String> finalServerAddrs = new ArrayList<String>();
		finalServerAddrs.addAll(serverAddrList);
		for (String addr : finalServerAddrs) {
			DebugLog.logInfo(TAG, "Final addr--->" + addr);
		}
		// The unfiltered list is what showServerPicker offers; serverAddrs holds only the user's
		// chosen server when it is present.
		app.spUtils.putStringList(
				finalServerAddrs, "addr_trade_gp");
		this.serverAddrs = filterAddresses(finalServerAddrs, app.spUtils.getString2("select_addr_trade_gp"));
		DebugLog.logInfo(TAG, "读取配置文件:"
				+ "trade_server" + broker.qsdm + ".ini");
		// The config is reset before it is fetched again, so loadAccountConfig reads the new
		// broker's options, not the cached ones.
		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();
		loadAccountConfig();
	}

	/**
	 * Counts matches, advancing one character past each hit, so overlapping matches of longer
	 * patterns are counted. For "a|b|c" and "|" the hits are at 1 and 3, giving 2; an empty string
	 * gives 0.
	 */
	private int countOccurrences(String str1, String str2) {
		int counter = -2;
		int count = 0;
		while (counter != -1) {
			if (counter == -2) {
				counter = -1;
			}
			counter = counter + 1;
			counter = str1.indexOf(str2, counter);
			if (counter != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * initBrokers may already call loadAccountConfig through applyBroker; the second call covers
	 * the case where no broker was restored.
	 */
	@Override
	protected void initListener() {
		initBrokers();

		loadAccountConfig();

		titleView.setText(R.string.ql_gp_trade_login);
		String zjzhStr = getIntent().getStringExtra("account_gp_zjzh");
		// An account passed in the intent comes first; fromPage 3 starts empty, and other pages
		// restore the last saved "account_gp". The field shows only the masked form.
		if (TextUtils.isEmpty(zjzhStr)) {
			if (fromPage == 3) {
				zjzhStr = "";
			} else {
				zjzhStr = app.spUtils.getString2("account_gp");
			}
		}
		this.zjzhAccount = zjzhStr;
		userEdit.setText(StringUtils.maskMiddle(zjzhStr));
		userEdit.setSelection(userEdit.getText().toString().trim().length());

		if (authCodeModel == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}
		// A saved duration overrides the app default, and the app copy is updated to match.
		String minuteString = app.spUtils.getString2("ProgressTimeGP_progress");

		if (!TextUtils.isEmpty(minuteString)) {
			minuteView.setText(minuteString + "分钟");
			app.ProgressTimeGP = minuteString;
		} else {
			minuteView.setText(app.ProgressTimeGP + "分钟");
		}
		// Must run after loadAccountConfig, which calls applyBroker through initBrokers and rewrites
		// addr_trade_gp.
		serverAddrs = filterAddresses(
				app.spUtils.getStringList("addr_trade_gp"),
				app.spUtils.getString2("select_addr_trade_gp"));


	}

	/**
	 * Page 2 gets RESULT_CANCELED; every other caller is told through a LoginEvent(0) posted on
	 * EventBus.
	 */
	private void setCancelResult() {
		if (fromPage == 2)
		{
			setResult(RESULT_CANCELED);
		} else {
			EventBus.getDefault().post(new LoginEvent(0));
		}
	}

	/**
	 * Saves the account, then routes by fromPage. Pages 2 and 9 return RESULT_OK and page 10
	 * returns 988; pages 5, 14 and 18 open their next screen. Every path then saves the login time
	 * and branch and finishes, except page 18 when the option and stock account names differ.
	 */
	private void startTradeSession() {

		DebugLog.logInfo(TAG, "fromWhere:" + fromPage);
		app.spUtils.putEncryptedString("account_gp", account);

		saveAccount();
		// 证券交易从哪里进入，就返回哪里
		if (fromPage == 2) {
			setResult(RESULT_OK);
		} else if (fromPage == 3) {
			finish();
		} else if (fromPage == 5) {
			startActivity(new Intent(this, LockUnlockActivity.class));
		} else if (fromPage == 10) {
			setResult(988);
		} else if (fromPage == 9) {
			setResult(RESULT_OK);
		} else if (fromPage == 14) {
			Intent intent = new Intent(this, TradeActivity.class);
			intent.putExtra("trade_index", 1);
			startActivity(intent);
		} else if (fromPage == 18) {
			//套餐策略交易
			if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME,
					app.gpAccountInfo.mBasicInfo.NAME)) {
				showToastMessage("期权与股票账户不一致");
				app.isGpLogin = false;
				app.mTradegpNet.cancelPending();
				return;
			} else {
				Intent intent = getIntent();
				intent.setClass(this, QLPolicyTradeActivity.class);
				startActivity(intent);
			}
		}
		saveLoginTime();
		saveBranch();
		finish();
	}

	/**
	 * Runs only when the ini broker code is exactly 0; the -1 default also returns. A saved
	 * non-zero "brokers_code" restores and applies the broker.
	 */
	public void initBrokers() {

		if (iniFile.getInt("login", "qsdm", -1) != 0) {
			return;
		}

		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			applyBroker(app.mBrokersInfo);
		} else {
			brokerNameView.setText("请选择券商");
		}

		findViewById(R.id.iv_accType).setOnClickListener(this);

		// The broker row stays clickable unless a broker is set and the trade login flag is on.
		if (app.mBrokersInfo != null && app.isTradeLogin) {

		} else {
			findViewById(R.id.rl_account).setOnClickListener(
					brokerClickListener);
		}

	}

	@Override
	protected void initOther() {
		backView.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		layout_logingp_on.setOnClickListener(this);
		yyb_code.setOnClickListener(this);
		iv_yyb2.setOnClickListener(this);

		account_imageView.setOnClickListener(this);
		account_imageView.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		authTypeButton.setOnClickListener(this);
		clearView.setOnClickListener(this);

	}

	/**
	 * When SMS binding is on and no phone is bound, binding is requested first; a result code of 0
	 * makes onActivityResult close this screen.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		boolean isIntentLogin = iniFile.getInt("SmsSwitch", "switch", 0) == 1;
		// 判断是否已绑定
		if (isIntentLogin && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
			Intent intent = new Intent(this, AuthCodeActivity.class);
			intent.putExtra("from_which_page",
					10);
			startActivityForResult(intent, 1);
		}

		setContentView(R.layout.ql_activity_login_gp);
		mApp = QlMobileApp.getInstance();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Checks run in order: network, account, password, captcha. fallbackIfMasked maps the
		// masked text back to zjzhAccount so the real account is sent.
		case R.id.btn_login_trade:
			String userAccount = userEdit.getText().toString().trim();
			password = pwdEdit.getText().toString().trim();
			if (!DeviceInfoUtil.isNetworkAvailable(this)) {
				showToast("请检查网络是否连接!");
				return;
			} else {
				if (TextUtils.isEmpty(userAccount)) {
					showToastMessage("输入账户不能为空！");
					return;
				}
				account = StringUtils.fallbackIfMasked(userAccount,
						zjzhAccount);
				if (TextUtils.isEmpty(password)) {
					showToastMessage("输入密码不能为空！");
					return;
				}
				if (!validateAuthCode()) {
					return;
				}

				// Without the phone-state permission, connecting waits for
				// onRequestPermissionsResult (request 122), which connects whether or not the
				// permission is granted.
				if (ContextCompat.checkSelfPermission(activity,
								Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {// 表示未授权时
					DebugLog.logInfo(TAG,
							"READ_PHONE_STATE Permission Denied");
					ActivityCompat
							.requestPermissions(
									activity,
									new String[] { Manifest.permission.READ_PHONE_STATE },
									122);
				} else {// 表示已经授权
					DebugLog.logInfo(TAG,
							"READ_PHONE_STATE Permission 已授权");
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);

					connectTrade(serverAddrs);
				}

			}
			break;
		// A chosen duration updates the label, the encrypted preference and app.ProgressTimeGP
		// together.
		case R.id.layout_logingp_on:
			minutePopup = new LoginProgressPopup(this,1);
			// 设置动画
			minutePopup.setAnimationStyle(R.style.PopupAnimation);
			if (minutePopup.isShowing()) {
				minutePopup.dismiss();
			} else {
				minutePopup.showAtLocation(layout_logingp_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
						10);
				minutePopup.isShowing();
				minutePopup
						.setListener(new LoginProgressPopup.OnLoginListener() {

							@Override
							public void onLogin(String minuteString) {
								minuteView.setText(minuteString + "分钟");
								app.spUtils
										.putEncryptedString(
												"ProgressTimeGP_progress",
												minuteString);
								app.ProgressTimeGP = minuteString;
							}
						});

			}

			break;
		case R.id.tv_back:
			setCancelResult();
			finish();
			break;
		case R.id.iv_yyb2:
			yybSpinner.performClick();
			break;
		// The account list returns result 577 with the chosen account, handled in
		// onActivityResult.
		case R.id.iv_user:
			Intent intent = new Intent(this, AccountManageActivity.class);
			intent.putExtra("from_which_page_account",14);
			startActivityForResult(intent, 1);
			break;

		case R.id.iv_authCode:
			refreshAuthCode();
			break;

		// Both choosers open only when there is more than one option.
		case R.id.iv_accType:
			if (mLoginTypeItems.size() <= 1) return;
			showAccountTypeChooser(mLoginTypeItems);
			break;
		case R.id.bt_check:
			if (mAuthCodeItems.size() <= 1) return;
			showAuthCodeChooser(mAuthCodeItems);
			break;
		case R.id.tv_clear:
			userEdit.setText("");
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops screenshots and screen recording of this window while the password
		// screen is shown.
		boolean secret = QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled();
		if (secret) {
			// 禁止截屏
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent event) {
		BrokersInfo broker = event.getBrokers();
		if (broker == null) return;

		applyBroker(broker);
		app.spUtils.putInt("brokers_code", broker.qsdm);
		app.spUtils.putEncryptedString("brokers_name", broker.qsName);
	}

	// 保存账号到本地
	private void saveAccount() {
		// Scans GP_Account0..GP_Account{COUNTGP} and removes the first record with the same name,
		// then appends a fresh one. With COUNTGP 2 and the account at slot 1, slot 1 is removed,
		// the new record goes to slot 3 and the count becomes 3. Slots only grow, and removed
		// slots load as null.
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null) {
				if (TextUtils.equals(
						AccountStore.loadAccount(gson, accountStore,
								"GP_Account" + i).accName, account)) {
					AccountStore.removeAccount(accountStore, "GP_Account" + i);
					break;
				}
			}
		}
		saveAccountRecord();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}

	/**
	 * 保存营业部编码
	 */
	private void saveBranch() {
		// A branch is saved only when the broker's config asks for one.
		if (is_yingyebu == 1) {
			app.spUtils.putInt("Busines_Code", yybCodeId);
		}
	}

	private void saveAccountRecord() {
		// Increments first, so the new record takes the next free slot number. Each shareholder
		// account from the login reply is stored with it.
		app.COUNTGP++;
		Account acc = new Account();
		String accName = account;
		String accPwd = password;
		acc.accName = accName;
		acc.accPwd = accPwd;
		for (AccountInfo.StockHolderInfo gdzhInfo : app.gpAccountInfo.gdzhList) {
			String start = gdzhInfo.gdzh;
			Shares sh = new Shares();
			sh.shaName = start;
			acc.lst.add(sh);
		}
		AccountStore.saveAccount(acc, gson, accountStore, "GP_Account"	+ app.COUNTGP);
	}

	// 登陆时间
	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		// Local time, saved encrypted as "login_time_gp".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String time = simpleDateFormat.format(new Date());
		DebugLog.logError("当前时间：" + time);
		app.spUtils.putEncryptedString("login_time_gp", time + "");
	}

	private boolean validateAuthCode() {
		// Checks only when using the image captcha with the captcha row shown; the comparison is
		// exact, and a wrong code gets a new image.
		if(safeType != 0)
			return true;
		String inputAuthCode = authCodeEdit.getText().toString().trim();
		if (authCodeModel != 1)
			return true;

		if (inputAuthCode.length() < 1) {
			showToast("请输入验证码!");
			return false;
		} else if (!authCodeText.equals(inputAuthCode)) {
			showToast("验证码不正确!");
			refreshAuthCode();
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Dispatches on the result code alone: 0 (RESULT_CANCELED) from either child screen closes
		// this one, and 577 expects data carrying "account_gp_zjzh".
		switch (resultCode) {
		case 0:
			finish();
			break;
		case 577:
			zjzhAccount = data.getStringExtra("account_gp_zjzh");
			userEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
			userEdit.setSelection(userEdit.getText().toString().trim().length());
			break;
		}
	}



	private void showAccountTypeChooser(final SparseArray<LoginItem> infos)
	{
		String[] items = new String[infos.size()];
		// Preselects the entry matching the current type; the choice is saved as "account_type_gp"
		// for loadAccountConfig.
		int checkedIndex = 0;
		for (int i = 0; i < infos.size(); i++) {
			if (infos.get(i).type == this.account_Type) {
				checkedIndex = i;
			}
			items[i] = infos.get(i).name;
		}
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, checkedIndex,
				new MultiFunctionDialog.ItemSelectListener() {
					@Override
					public void onItemSelected(String choiceString,
							int paramAnonymousInt) {
						app.spUtils.putInt("account_type_gp", infos
								.get(paramAnonymousInt).type);
						account_Type = infos
								.get(paramAnonymousInt).type;
						if (infos.get(paramAnonymousInt).type == 7) {
							AccountTypeView.setText("账户类型(客户号)");
						} else {
							AccountTypeView.setText("账户类型(资金账号)");
						}
					}
				});
		dialog.show();
	}

	private void showAuthCodeChooser(final SparseArray<LoginItem> infos)
	{
		String[] items = new String[infos.size()];
		// The choice is saved as "auth_code_gp" for applyAuthCodeMode. Switching to the image
		// captcha draws a new code; any other method clears the field.
		int checkedIndex = 0;
		for (int i = 0; i < infos.size(); i++) {
			if (infos.get(i).type == safeType) {
				checkedIndex = i;
			}
			items[i] = infos.get(i).name;
		}
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, checkedIndex,
				new MultiFunctionDialog.ItemSelectListener() {
					@Override
					public void onItemSelected(String choiceString,
							int paramAnonymousInt) {
						app.spUtils
								.putInt("auth_code_gp",
										infos.get(paramAnonymousInt).type);
						safeType = infos.get(paramAnonymousInt).type;
						if (infos.get(paramAnonymousInt).type == 0) {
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
						authTypeButton.setText(choiceString);
					}
				});
		dialog.show();
	}

	/**
	 * Sends the login through CallbackUtil.execute, with the device IP read inside run.
	 */
	public void loginAsync(final String loginAccount, final String loginPwd, final int loginType)
	{
		CallbackUtil.execute(new CallbackUtil.Callback()
		{
			@Override
			public void run()
			{
				sendLoginRequest(loginAccount, loginPwd, loginType, DeviceInfoUtil.getIpAddress());
			}
		});
	}

	/**
	 * Builds the login from the screen fields and the identifiers collected before connecting. The
	 * security code is sent only for safeType 4 and is empty otherwise. The request is also kept
	 * encrypted as "gplogin_info".
	 */
	private void sendLoginRequest(String loginAccount, String loginPwd, int loginType, String ip)
	{
		app.mTradegpNet.setHandler(handler);
		TradeLoginBean loginBean = new TradeLoginBean();
		loginBean.type = loginType;
		loginBean.att = 0;
		loginBean.market = 0;
		loginBean.account = loginAccount;
		loginBean.tradePwd = loginPwd;
		loginBean.phone = app.spUtils.getString2("phone");
		loginBean.ip = ip;
		loginBean.mac = DeviceInfoUtil.getMacAddress2(this);
		loginBean.imei = app.IMEI;
		loginBean.imsi = app.IMSI;
		loginBean.iccid = app.ICCID;
		loginBean.lineNumber = app.LINENUMBER;
		loginBean.version = "V5.4.0.63(20210309)";
		loginBean.code_yyb = app.yybCode;
		loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
		if (safeType == 4) {
			loginBean.safeType = safeType;
			loginBean.safePwd = authCodeEdit.getText().toString().trim();
		} else {
			loginBean.safeType = safeType;
			loginBean.safePwd = "";
		}
		loginBean.fileVersion = app.fileVersion;
		app.mTradegpNet.login(loginBean);
		app.spUtils.putEncryptedString("gplogin_info",new Gson().toJson(loginBean));
	}

	/**
	 * Rows come from the static entries array, and getItem returns the position itself.
	 */
	private class BranchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entries == null ? 0 : entries.length;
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
			BranchAdapter.ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(GuoJinLoginForGPActivity.this.appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
				holder = new BranchAdapter.ViewHolder();
				holder.textView = convertView.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			} else {
				holder = (BranchAdapter.ViewHolder) convertView.getTag();
			}

			// Binding the spinner's selected row also sets yybCodeId and app.yybCode. The code is
			// the part after the comma.
			String[] st = (entries[position] == null ? "" : entries[position]).split(",");
			// Runs each time the selected row is bound, so the branch used for login follows the
			// spinner without a selection listener.
			if (position == yybSpinner.getSelectedItemPosition() && entries[position] != null) {
				yybString = entries[position];
				yybCodeId = position;
				app.yybCode = st[1];
			}
			holder.textView.setText("" + st[0]);
			return convertView;
		}

		public final class ViewHolder {
			public TextView textView;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// With the permission denied, placeholder identifiers are sent and the connection still
		// goes ahead.
		switch (requestCode) {
			case 122:// 权限请求
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)// 点击了允许（或者说同意了才对）
				{
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					connectTrade(serverAddrs);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					connectTrade(serverAddrs);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Buttons use the "key,label|" format; key 0 sends the base info and continues the login, and
	 * both keys close the dialog.
	 */
	private void showAssessmentDialog(String compwdforcmodiflag)
	{
		Bundle bundle = new Bundle();
		bundle.putString("dialog_title", "动态测评");
		bundle.putString("dialog_content", compwdforcmodiflag);
		bundle.putString("dialog_button", "0,确认|1,取消");

		final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
		dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener()
		{
			@Override
			public void onButtonClick(SdxDialogFragment.DialogButton button)
			{
				try
				{
					if ("0".equals(button.key))
					{
						TradeBaseBean bean = new TradeBaseBean();
						bean.zjzh = mApp.gpAccountInfo.mBasicInfo.ZJZH;
						bean.tradePwd = mApp.gpAccountInfo.mBasicInfo.PassWord;
						mApp.mTradegpNet.sendBaseInfo(bean);
						proceedLogin();
					}
					dialog.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Shows the table page; its only button returns to the risk notice.
	 */
	private void showRiskTable()
	{
		Bundle bundle = new Bundle();
		bundle.putString("dialog_title", "风险等级对照表");
		bundle.putString("data_url", getString(R.string.feng_xian_url));
		bundle.putString("dialog_button", "5,确认|");

		final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
		dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener()
		{
			@Override
			public void onButtonClick(SdxDialogFragment.DialogButton button)
			{
				try
				{
					checkRiskInfo();
					dialog.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), "");
	}

	/**
	 * Sends the pressed button's key as the mutual value, answered through onMessage.
	 */
	private void sendRiskValue(String mutualValue)
	{
		mApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.mutualValue = mutualValue;
		mApp.mTradegpNet.querySdxG(sdxInfo);
	}

	/**
	 * Suppressed while the server picker is open; an open dialog is replaced. OK opens the server
	 * picker so another address can be tried.
	 */
	private void showErrorDialog(String errorMsg) {
		if(isSelServerAddr) return;
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.cancel();
					dialog.dismiss();
					dialog = null;
				}
			}
			dialog = new DialogUtils(this, "提示", errorMsg, null, true);
			dialog.setonClick(new IClickCallBack() {

				@Override
				public void onClickOk() {
					showServerPicker();
					dialog.dismiss();
				}

				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}
			});
			dialog.show();

		} catch (Exception e) {
			DebugLog.logError(TAG + "--->DialogShow:"
					+ e.toString());
		}

	}

	/**
	 * One config option: display name and numeric type code.
	 */
	private class LoginItem {

		public String name = "";
		public int type;
	}

	/**
	 * Keeps only the first address that contains selAddr; with no saved choice or no match, the
	 * input list itself is returned. For the list ["a|x", "b|y"] and "b", the result is ["b|y"].
	 */
	private List<String> filterAddresses(List<String> addrList, String selAddr) {

		List<String> serverAddrList = new ArrayList<>();

		if (!TextUtils.isEmpty(selAddr)) {

			for (String addr : addrList) {

				if (addr.contains(selAddr)) {
					serverAddrList.add(addr);
					break;
				}
			}
		}

		if (serverAddrList.size() == 0) {
			return addrList;
		}

		return serverAddrList;
	}

}
