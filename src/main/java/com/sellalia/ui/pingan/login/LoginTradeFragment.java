/*
 * Drives the trade-account login screen: it fills account-type and security-mode choices from the
 * trade config, lets the user pick a broker, server address and session minutes, then opens the
 * trade connection and sends a login carrying device identifiers. Control runs from the login
 * click through captcha and permission checks to connectTradeServer. Server replies come back
 * through handleResultMessage, which sends the login once connected and finishes the screen on
 * success. State shared across these steps lives in the fragment fields and in the app singleton:
 * its trade net, account info, device fields and account-slot counter.
 */
package com.sellalia.ui.pingan.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DeviceInfoUtil;
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.IniFile;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.PreferenceHelper;
import com.sellalia.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginTradeFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = LoginTradeFragment.class.getSimpleName();

	private EditText pwdEdit;
	private EditText accountEdit;
	private TextView minuteText;
	private TextView clearButton;
	private ImageView authCodeIcon;
	private TextView accountTypeLabel;
	private ImageView brokerIcon;
	private Button loginButton;
	private Button checkButton;
	private ImageView userIcon;
	private TextView brokerNameText;
	private EditText authCodeEdit;
	private LinearLayout loginLayout;
	private RelativeLayout authCodeLayout;

	/**
	 * Backing store for the numbered QQ_Account slots read and written through AccountStore.
	 */
	public PreferenceHelper accountCache;
	public Gson gson = new Gson();

	/**
	 * Parsed trade config, loaded lazily by initAccountTypes and reloaded by showBrokerInfo after
	 * the broker changes.
	 */
	private IniFile tradeConfig = null;
	/**
	 * Server addresses passed to connectTradeServer; when a saved selection matches, it holds only
	 * that entry (see filterAddresses).
	 */
	private List<String> addressList;
	private LoginProgressPopup minutePopup;
	private DialogUtils errorDialog;
	/**
	 * True while the server-address picker is open; showErrorDialog does nothing while it is set.
	 */
	private boolean addressDialogShowing;
	/**
	 * Command password sent with the login; after a successful change it holds the new value so
	 * the 25 reply can store it.
	 */
	private String commandPwd;
	/**
	 * Full account behind the masked text shown in accountEdit, used to resolve the typed value on
	 * login.
	 */
	private String zjAccount;
	/**
	 * Resolved account name; it is used for the login request, the account cache and the
	 * account_qq preference.
	 */
	private String accountName;
	private String tradePwd;
	/**
	 * Type code of the chosen account option; 7 switches the label to the 客户号 variant.
	 */
	private int accountType;
	/**
	 * Type code of the chosen security mode: 0 uses the local captcha, 4 sends the authCodeEdit
	 * text as safePwd, and other codes send an empty safePwd.
	 */
	private int safeType;
	/**
	 * Read from LoginAuthCode/authcode in findViews; only 1 shows the captcha row and turns on
	 * captcha checking.
	 */
	private int authCodeMode = -1;
	/**
	 * Latest captcha text from refreshAuthCode; checkAuthCode compares input to it.
	 */
	private String expectedCode;
	private CaptchaGenerator verifyCodeMaker = new CaptchaGenerator();

	/**
	 * Both arrays are keyed by position 0..n-1 in config order, so get(ix) doubles as list index
	 * for the chooser dialogs.
	 */
	private SparseArray<AccountOption> accountTypes = new SparseArray<>();
	private SparseArray<AccountOption> authCodeOptions = new SparseArray<>();

	/**
	 * Rebuilds both option lists from the trade config's login section, restores the saved account
	 * type, then refreshes the security-mode UI. Each '|'-separated account entry takes its name
	 * from token 1 and its code from integer 2, while security entries take the code from integer
	 * 3; the remaining parsed integer is discarded. Splitting an empty value yields one empty
	 * element, so accountTypes always gets at least one entry and get(0) below has a value.
	 */
	private void initAccountTypes() {
		// 从交易配置中读取帐号类型和安全方式列表.
		if (tradeConfig == null)
			tradeConfig = app.getTradeCfg();

		String login_typeList = tradeConfig.getValue("login", "帐号类型", "");
		String safeModeList = tradeConfig.getValue("login", "安全方式", "");
		// Stores the config's base/ver so sendTradeLogin can report it as fileVersion.
		app.fileVersion = tradeConfig.getValue("base", "ver", "");
		DebugLog.logInfo(TAG, "帐号类型:" + login_typeList);
		DebugLog.logInfo(TAG, "安全方式:" + safeModeList);

		String[] typeStrings = login_typeList.split("\\|");
		accountTypes.clear();
		if (typeStrings.length > 0) {
			for (int ix = 0; ix < typeStrings.length; ix++) {
				AccountOption opt = new AccountOption();
				opt.displayName = StringUtils.extractToken(typeStrings[ix], 1, ',');
				opt.typeCode = StringUtils.parseIntAtIndex(typeStrings[ix], 2, ',');
				StringUtils.parseIntAtIndex(typeStrings[ix], 3, ',');
				accountTypes.put(ix, opt);
			}
		}

		// 取上次登录帐户类型码
		int typeCode = app.spUtils.getIntWithDefault("account_type_qq", -1);
		// With no saved type, the first configured option becomes the default.
		if (typeCode == -1)
			typeCode = accountTypes.get(0).typeCode;
		if (typeCode == 7) {
			accountTypeLabel.setText("账户类型(客户号)");
		} else {
			accountTypeLabel.setText("账户类型(资金帐号)");
		}
		accountType = typeCode;
		// 取安全方式的列表
		String[] safeStrings = safeModeList.split("\\|");
		authCodeOptions.clear();
		if (typeStrings.length > 0) {
			for (int ix = 0; ix < safeStrings.length; ix++) {
				AccountOption authCodetype = new AccountOption();
				authCodetype.displayName = StringUtils.extractToken(safeStrings[ix], 1, ',');
				authCodetype.typeCode = StringUtils.parseIntAtIndex(safeStrings[ix], 3, ',');
				StringUtils.parseIntAtIndex(safeStrings[ix], 2, ',');
				authCodeOptions.put(ix, authCodetype);
			}
		}
		// 初始化安全方式
		updateAuthCodeView();
	}

	/**
	 * Keeps at most one cache slot per account name by removing the first slot whose accName
	 * matches, then appending a fresh slot. Slots 0..COUNTQQ are scanned and empty ones skipped,
	 * because earlier removals leave gaps. Example: COUNTQQ 2 with a match in slot 1 clears slot
	 * 1, saves to slot 3 and persists 3.
	 */
	private void updateAccountCache() {
		// 此处是添加登录成功的账号(用于管理用户)
		for (int i = 0; i < app.COUNTQQ + 1; i++) {
			if (AccountStore.loadAccount(gson, accountCache, "QQ_Account" + i) != null) {
				if (TextUtils.equals(AccountStore.loadAccount(gson, accountCache, "QQ_Account" + i).accName,
						accountName)) {
					AccountStore.removeAccount(accountCache, "QQ_Account" + i);
					break;
				}
			}
		}
		saveAccountInfo();
		// Persists the counter that findViews reloads, so new slots keep numbering upward across
		// launches.
		app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
	}

	/**
	 * Applies the saved or default security mode to the input, icon and chooser button, then
	 * records it in safeType. With no options it returns early and safeType keeps its value.
	 */
	private void updateAuthCodeView() {
		// 初始化安全方式界面显示。
		if (authCodeOptions.size() <= 0)
			return;
		int currentCode = app.spUtils.getIntWithDefault("auth_code_qq", -1);
		if (currentCode == -1)
			currentCode = authCodeOptions.get(0).typeCode;
		// A single option overrides any saved code, and its chooser button is hidden for the
		// captcha case, since there is nothing to switch to.
		if (authCodeOptions.size() == 1) {
			currentCode = authCodeOptions.get(0).typeCode;
			if (authCodeOptions.get(0).typeCode == 0) {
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
				checkButton.setText(authCodeOptions.get(0).displayName);
			}
		} else {
			// 使用保存的安全方式
			for (int ix = 0; ix < authCodeOptions.size(); ix++) {
				if (authCodeOptions.get(ix).typeCode == currentCode) {
					checkButton.setText(authCodeOptions.get(ix).displayName);
					break;
				}
			}
			// Code 0 is the local captcha, so the image icon is shown and plain digits are
			// allowed; the other codes use a masked numeric field.
			if (currentCode == 0) {
				authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				// 如果是临时验证码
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
		safeType = currentCode;
	}

	/**
	 * Stores the local wall-clock time, formatted like 2024-01-31 09:05:00, encrypted under
	 * login_time_qq.
	 */
	private void saveLoginTime() {
		// 保存当前的登录时间.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String prestrTime = formatter.format(date);
		DebugLog.logError("当前时间：" + prestrTime);
		app.spUtils.putEncryptedString("login_time_qq", prestrTime + "");

	}

	/**
	 * Increments COUNTQQ before saving, so the new account lands in the slot numbered by the new
	 * count. It also copies every gdzh from app.qqAccountInfo into the account, so the login reply
	 * must already have filled that info.
	 */
	private void saveAccountInfo() {
		app.COUNTQQ++;
		Account acc = new Account();
		acc.accName = accountName;
		acc.accPwd = tradePwd;
		List<AccountInfo.StockHolderInfo> myList = app.qqAccountInfo.gdzhList;

		for (AccountInfo.StockHolderInfo si : myList) {
			String gdzh = si.gdzh;
			Shares Shaname = new Shares();
			Shaname.shaName = gdzh;
			acc.lst.add(Shaname);
		}
		AccountStore.saveAccount(acc, gson, accountCache, "QQ_Account" + app.COUNTQQ);
	}

	// 选择服务器IP对话框
	private void showAddressDialog() {
		List<String> addrList = this.app.spUtils.getStringList("addr_trade_qq");
		String currentTradeAddr = this.app.mConnectAddress.qqAddress;
		if (addrList == null || addrList.size() < 1)
			return;

		final List<String> addresses = new ArrayList<String>();
		int selectOne = 0;
		int ix = 0;
		for (String s : addrList) {
			String addrstring = StringUtils.extractToken(s, 2, '|');
			if (TextUtils.equals(s, currentTradeAddr)) {
				addrstring = addrstring + " (当前连接服务器)";
				selectOne = ix;
			}
			addresses.add(addrstring);
			ix++;
		}
		// Set before showing so showErrorDialog stays quiet; it is cleared on choice or dismiss.
		this.addressDialogShowing = true;
		SingleChoiceDialog dialog = new SingleChoiceDialog(this.context);
		dialog.setDialogTitle("选择交易服务器");
		dialog.setData(addresses, selectOne, new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(String text, int position) {
				List<String> srvAddr = new ArrayList<String>();
				srvAddr.add(addrList.get(position));
				// 选中服务器地址
				DebugLog.logInfo("address==选择==>" + srvAddr.get(0));
				connectTradeServer(srvAddr);
				LoginTradeFragment.this.addressDialogShowing = false;
			}
		});
		dialog.setOnDismissListener(d -> addressDialogShowing = false);
		dialog.show();
	}

	// 一次性密码重设对话框
	private void showModifyPwdDialog() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 引入窗口配置文件
		View view = inflater.inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog dialog = new MultiFunctionDialog(context);
		dialog.setDialogTitle("修改口令");
		dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String sName, int checked_id) {
				modfiyPwd(view);
			}
		});
		dialog.show();
	}

	/**
	 * Saves the account name used to prefill the next visit, refreshes the account cache, and
	 * posts a LoginEvent for subscribers elsewhere.
	 */
	private void onLoginSuccess() {
		app.spUtils.putEncryptedString("account_qq", accountName);
		updateAccountCache();
		EventBus.getDefault().post(new LoginEvent(1, 3));
	}

	// 修改密码
	public void modfiyPwd(View view) {
		EditText mOldPwdEdit;
		EditText mNewPwdEdit;
		EditText mConfirmPwdEdit;
		mOldPwdEdit = view.findViewById(R.id.et_pwd);
		mNewPwdEdit = view.findViewById(R.id.et_newPwd);
		mConfirmPwdEdit = view.findViewById(R.id.et_confirmPwd);
		String oldPwd = mOldPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd)) {
			showToast("请输入原密码");
			return;
		}
		String newPwd = mNewPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(newPwd)) {
			showToast("请输入新密码");
			return;
		}
		String confirmPwd = mConfirmPwdEdit.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwd)) {
			showToast("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(newPwd, confirmPwd)) {
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		commandPwd = newPwd;
		sendModifyPwd(oldPwd, newPwd, 4);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent subData) {
		super.onActivityResult(requestCode, resultCode, subData);
		Activity act = getActivity();
		if (resultCode == Activity.RESULT_CANCELED) {
			act.finish();
		} else if (resultCode == 577) {
			zjAccount = subData.getStringExtra("account_qq_zjzh");
			accountEdit.setText(StringUtils.maskMiddle(subData.getStringExtra("account_qq_zjzh")));// 选择账号状态
			accountEdit.setSelection(accountEdit.getText().toString().trim().length());
		}
	}

	@Override
	public void onClick(View view) {
		// Routes every click bound in bindListeners; the broker row uses brokerClickListener
		// instead.
		switch (view.getId()) {
		case R.id.btn_login_trade:
			String user = accountEdit.getText().toString().trim();
			tradePwd = pwdEdit.getText().toString().trim();

			if (!DeviceInfoUtil.isNetworkAvailable(context)) {
				showMessageDialog("请检查网络是否连接!");
				return;
			}

			if (TextUtils.isEmpty(user)) {
				showToast("输入账户不能为空！");
				return;
			}
			// The field may hold the maskMiddle form, so the typed text is resolved against
			// zjAccount before use.
			accountName = StringUtils.fallbackIfMasked(user, zjAccount);

			if (TextUtils.isEmpty(tradePwd)) {
				showToast("输入密码不能为空！");
				return;
			}
			// Only the captcha mode can fail here; the other security modes pass straight through.
			if (!checkAuthCode()) {
				return;
			}
			// 校验权限
			boolean hasPermission =
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED;
			if (hasPermission) {
				DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
				// 申请读取手机状态权限（Android6.0+）
				app.IMEI = "ERR9401";
				app.IMSI = "ERR9401";
				app.ICCID = "ERR9401";
				app.LINENUMBER = "ERR9401";
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
			} else {
				DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
				app.IMEI = DeviceInfoUtil.getImei(getActivity());
				app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
				app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
				app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
				connectTradeServer(addressList);
			}
			break;
		case R.id.layout_loginqq_on:
			// A new popup is built on each click, so isShowing is false here and the show branch
			// runs.
			minutePopup = new LoginProgressPopup(this.getActivity(), 0);
			minutePopup.setAnimationStyle(R.style.PopupAnimation);
			if (minutePopup.isShowing()) {
				minutePopup.dismiss();
			} else {
				minutePopup.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
				minutePopup.isShowing();
				minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
					@Override
					public void onLogin(String minutes) {
						minuteText.setText(minutes + "分钟");
						// The chosen minutes are saved encrypted for initAdapter to restore and
						// also placed in app.ProgressTimeQQ for this run.
						app.spUtils.putEncryptedString("ProgressTimeQQ_progress", minutes);

						app.ProgressTimeQQ = minutes;
					}
				});
			}
			break;
		case R.id.iv_user:
			Intent intent = new Intent(getActivity(), AccountManageActivity.class);
			intent.putExtra("from_which_page_account", 13);
			startActivityForResult(intent, 0);
			break;
		case R.id.iv_authCode:
			refreshAuthCode();
			break;
		case R.id.iv_accType:
			DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
			// The chooser opens only when there is more than one option.
			if (accountTypes.size() <= 1)
				return;
			showAccountTypeChooser(accountTypes);
			break;
		case R.id.bt_check:
			if (authCodeOptions.size() <= 1)
				return;
			showAuthCodeChooser(authCodeOptions);
			break;
		case R.id.tv_clear:
			accountEdit.setText("");
			break;
		default:
		}
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(final BrokersEvent event) {
		BrokersInfo brokersInfo = event.getBrokers();
		if (brokersInfo == null) {
			return;
		}
		showBrokerInfo(brokersInfo);
		app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
		app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:
				// 如果请求被取消，这些结果数组是空
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceInfoUtil.getImei(context);
					app.IMSI = DeviceInfoUtil.getSubscriberId(context);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
					connectTradeServer(addressList);
				} else {
					app.IMEI = "ERR9402";
					app.IMSI = "ERR9402";
					app.ICCID = "ERR9402";
					app.LINENUMBER = "ERR9402";
					connectTradeServer(addressList);
				}
				break;
		}
	}

	@Override
	public int getLayoutId() {
		if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1) {
			if (TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
				Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
				intent.putExtra("from_which_page", 9);
				startActivityForResult(intent, 1);
			}
		}
		return R.layout.ql_activity_login_qq;
	}

	@Override
	public void initAdapter() {
		initBrokers();
		initAccountTypes();
		String account = app.spUtils.getString2("account_qq");
		if (!TextUtils.isEmpty(account)) {
			zjAccount = account;
			accountEdit.setText(StringUtils.maskMiddle(account));
			accountEdit.setSelection(accountEdit.getText().toString().trim().length());
		}
		String minute = app.spUtils.getString2("ProgressTimeQQ_progress");
		if (!TextUtils.isEmpty(minute)) {
			minuteText.setText(minute + "分钟");
			app.ProgressTimeQQ = minute;
		} else {
			minuteText.setText(app.ProgressTimeQQ + "分钟");
		}
		// Generating a captcha here gives expectedCode a value before checkAuthCode can compare
		// against it.
		if (authCodeMode == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}
		String local_addr = app.spUtils.getString2("select_addr_trade_qq");
		addressList = app.spUtils.getStringList("addr_trade_qq");
		addressList = filterAddresses(addressList, local_addr);
	}

	@Override
	public void findViews() {
		rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

		authCodeMode = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
		brokerNameText = rootView.findViewById(R.id.tv_qs);
		brokerIcon = rootView.findViewById(R.id.iv_qsicon);
		accountEdit = rootView.findViewById(R.id.et_user);
		pwdEdit = rootView.findViewById(R.id.et_pwd);
		accountTypeLabel = rootView.findViewById(R.id.tv_type);
		loginButton = rootView.findViewById(R.id.btn_login_trade);
		loginLayout = rootView.findViewById(R.id.layout_loginqq_on);
		minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
		userIcon = rootView.findViewById(R.id.iv_user);
		authCodeEdit = rootView.findViewById(R.id.et_authCode);
		authCodeIcon = rootView.findViewById(R.id.iv_authCode);
		authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
		clearButton = rootView.findViewById(R.id.tv_clear);
		accountCache = PreferenceHelper.getInstance(context);
		app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");

		checkButton = rootView.findViewById(R.id.bt_check);
		accountEdit.addTextChangedListener(textWatcher);
		bindListeners();
	}

	/**
	 * Shows the clear button only while the account field has text.
	 */
	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs only when the login config's qsdm is exactly 0, and a missing key (default -1) also
	 * returns. A saved non-zero broker code is restored and displayed; otherwise it asks for a
	 * choice. The broker row opens the picker only while no broker is set or isGpLogin is false.
	 */
	public void initBrokers() {
		if (app.getMIniFile().getInt("login", "qsdm", -1) != 0) {
			return;
		}
		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			showBrokerInfo(app.mBrokersInfo);
		} else {
			brokerNameText.setText("请选择券商");
		}
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		if (app.mBrokersInfo == null || !app.isGpLogin) {
			rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	private View.OnClickListener brokerClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_account:
				Intent broker = new Intent(context, QLSelectBrokersActivity.class);
				startActivity(broker);
				break;
			}
		}
	};

	/**
	 * The login, session-minutes, user, captcha, account-type, security-mode and clear controls
	 * all go through this fragment's onClick.
	 */
	protected void bindListeners() {
		loginButton.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeIcon.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		checkButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}

	/**
	 * Counts matches of delimiter by searching again from one past each hit; the -2 sentinel makes
	 * the first search start at index 0. Example: "a|b|c" finds bars at 1 and 3, then -1, giving
	 * 2. Overlapping matches count separately ("aaa" with "aa" gives 2), and an empty input gives
	 * 0.
	 */
	private int countOccurrences(String input, String delimiter) {
		int pos = -2;
		int result = 0;
		while (pos != -1) {
			pos = pos == -2 ? -1 : pos;
			pos = input.indexOf(delimiter, pos + 1);
			if (pos != -1) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Clears the picker flag, shows loading and builds the trade net from the given addresses. If
	 * no net results, it reports that and stops. It points replies at this fragment's handler
	 * first, then either connects (the 100/arg1 0 reply then sends the login) or sends the trade
	 * request over the existing connection.
	 */
	private void connectTradeServer(List<String> scrAddr) {
		addressDialogShowing = false;
		showLoading("登录中，请稍侯...");
		app.initQqTradeNet(scrAddr);
		if (app.mTradeqqNet == null) {
			showToast("无期权交易连接地址");
			dismissLoading();
			return;
		}
		app.mTradeqqNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
		if (!app.mTradeqqNet.isConnected()) {
			app.mTradeqqNet.connect(); // 打开连接
		} else {
			app.mTradeqqNet.sendRequest("20090514.01"); // 交易
		}
	}

	/**
	 * Replaces any error dialog still showing with a new one whose OK button opens the
	 * server-address picker. It does nothing while that picker is open, and dialog exceptions are
	 * only logged.
	 */
	private void showErrorDialog(String msg) {
		if (addressDialogShowing)
			return;
		try {
			if (errorDialog == null || !errorDialog.isShowing()) {
			} else {
				errorDialog.cancel();
				errorDialog.dismiss();
				errorDialog = null;
			}
			errorDialog = new DialogUtils(context, "提示", msg, null, true);

			errorDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					errorDialog.dismiss();
				}

				@Override
				public void onClickOk() {
					showAddressDialog();
					errorDialog.dismiss();
				}
			});
			errorDialog.show();
		} catch (Exception ex) {
			DebugLog.logError(TAG + "--->DialogShow:" + ex.toString());
		}
	}

	/**
	 * Takes the account and trade password from qqAccountInfo's basic info, which the 100/arg1 1
	 * branch fills before the modify dialog can appear.
	 */
	private void sendModifyPwd(String pwd, String newPwd, int type) {
		app.mTradeqqNet.setHandler(this.handler);
		ModfiyPwdBean modfiy = new ModfiyPwdBean();
		modfiy.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		modfiy.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		modfiy.pwd = pwd;
		modfiy.newPwd = newPwd;
		modfiy.pwdType = type;
		app.mTradeqqNet.sendModifyPwd(modfiy);
	}

	@Override
	public void handleResultMessage(Message msg) {
		switch (msg.what) {
		case 100:
			// arg1 0 sends the login; fields are re-read so edits made while connecting are used.
			if (msg.arg1 == 0) {
				tradePwd = pwdEdit.getText().toString().trim();
				commandPwd = authCodeEdit.getText().toString().trim();
				requestLogin(accountName, tradePwd, accountType);
			} else if (msg.arg1 == 1) {
				dismissLoading();
				app.qqAccountInfo.mBasicInfo.safeType = safeType;
				app.qqAccountInfo.mBasicInfo.accountType = accountType;
				app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
				app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
				if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
					showModifyPwdDialog();
				} else {
					app.isTradeLogin = true;
					onLoginSuccess();
					saveLoginTime();
					getActivity().finish();
				}
			} else if (msg.arg1 == 25) {
				showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
				app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
				app.isTradeLogin = true;
				onLoginSuccess();
				saveLoginTime();
				getActivity().finish();
			}
			break;
		case 102:
			if (msg.obj instanceof String) {
				String str = (String) msg.obj;
				// For qsdm 34 a machine-binding error triggers one automatic retry with safeType
				// 1. The safeType != 1 check stops a second retry, and the early return keeps the
				// loading shown and the captcha unchanged.
				if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && str.contains("您的账户已做过机器绑定") && safeType != 1) {
					DebugLog.logError("您的账户已做过机器绑定");
					safeType = 1;
					requestLogin(accountName, tradePwd, accountType);
					return;
				}
				dismissLoading();
				if (str.contains("连接交易服务器失败")) {
					showErrorDialog("连接交易服务器失败!");
					return;
				}
				// A generic message is skipped while an error dialog is already open, so the two
				// do not stack.
				if (errorDialog == null || !errorDialog.isShowing()) {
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
				if (msg.obj instanceof String) {
					showToast((String) msg.obj);
				}
			}
			refreshAuthCode();
			break;
		case 204:
			dismissLoading();
			// When the network is up, the failure is blamed on the server and the address picker
			// is offered; otherwise only a toast is shown.
			if (DeviceInfoUtil.isNetworkAvailable(context)) {
				showErrorDialog("连接交易服务器失败!");
			} else {
				Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
			}
			refreshAuthCode();
			break;
		}
	}

	// 选择安全方式对话框
	private void showAuthCodeChooser(final SparseArray<AccountOption> options) {
		String[] authcCodeType = new String[options.size()];
		int selectOne = 0;
		for (int ix = 0; ix < options.size(); ix++) {
			if (options.get(ix).typeCode == safeType) {
				selectOne = ix;
			}
			authcCodeType[ix] = options.get(ix).displayName;
		}
		MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
		dialog.showListWithSelection(authcCodeType, selectOne, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String sName, int checked_id) {
				app.spUtils.putInt("auth_code_qq", options.get(checked_id).typeCode);
				safeType = options.get(checked_id).typeCode;
				if (options.get(checked_id).typeCode == 0) {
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
				checkButton.setText(sName);
			}
		});
		dialog.show();
	}

	// 选择帐号类型对话框
	private void showAccountTypeChooser(final SparseArray<AccountOption> options) {
		String[] account = new String[options.size()];
		int selectOne = 0;
		for (int ix = 0; ix < options.size(); ix++) {
			if (options.get(ix).typeCode == accountType) {
				selectOne = ix;
			}
			account[ix] = options.get(ix).displayName;
		}
		MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
		dialog.showListWithSelection(account, selectOne, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String sName, int checked_id) {
				app.spUtils.putInt("account_type_qq", options.get(checked_id).typeCode);
				accountType = options.get(checked_id).typeCode;
				// 客户号和资金帐号的区别：在登录界面显示的字符
				if (options.get(checked_id).typeCode == 7) {
					accountTypeLabel.setText("账户类型(客户号)");
				} else {
					accountTypeLabel.setText("账户类型(资金帐号)");
				}
			}
		});
		dialog.show();
	}

	/**
	 * Hands sending to CallbackUtil.execute; the IP address is read inside the callback just
	 * before sending.
	 */
	public void requestLogin(final String account, final String password, final int type) {
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				sendTradeLogin(account, password, type, DeviceInfoUtil.getIpAddress());
			}
		});
	}

	/**
	 * Builds the login request from the arguments and stored values: phone, device identifiers
	 * from the click or permission step, MAC, battery, model and OS release, yybCode and the
	 * config fileVersion.
	 */
	private void sendTradeLogin(String account, String password, int type, String ip) {
		DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
		app.mTradeqqNet.setHandler(handler);
		TradeLoginBean loginInfo = new TradeLoginBean();
		loginInfo.type = type; // 账号类型
		loginInfo.att = 6;
		loginInfo.market = 0;

		loginInfo.account = account; // 账号
		loginInfo.tradePwd = password; // 密码
		loginInfo.phone = app.spUtils.getString2("phone");
		loginInfo.ip = ip;
		loginInfo.mac = DeviceInfoUtil.getMacAddress2(context);
		loginInfo.imei = app.IMEI;
		loginInfo.imsi = app.IMSI;
		loginInfo.iccid = app.ICCID;
		loginInfo.lineNumber = app.LINENUMBER;
		loginInfo.batteryPercentage = DeviceInfoUtil.getBatteryLevel(context);
		loginInfo.version = "V5.4.0.63(20210309)";
		loginInfo.code_yyb = app.yybCode;

		loginInfo.phoneOs = Build.MODEL+","+Build.VERSION.RELEASE;

		// Only security mode 4 sends the authCodeEdit text; every other mode sends an empty
		// safePwd.
		if (safeType == 4) {
			loginInfo.safeType = safeType;
			loginInfo.safePwd = authCodeEdit.getText().toString().trim();
		} else {
			loginInfo.safeType = safeType;
			loginInfo.safePwd = "";
		}
		loginInfo.fileVersion = app.fileVersion;
		app.mTradeqqNet.sendLogin(loginInfo);

	}

	/**
	 * Shows the broker name and its mipmap icon appicon_<qsdm>, falling back to login_icon when
	 * getIdentifier returns 0. It then gathers trade addresses that name the broker and do not
	 * contain "股票", from both the saved addr_list and the bundled brokers.cfg. Finally it stores
	 * them, reloads the trade config and rebuilds the account options.
	 */
	private void showBrokerInfo(final BrokersInfo brokersInfo) {
		brokerNameText.setText(brokersInfo.qsName);
		app.mBrokersInfo = brokersInfo;
		int imgResource = 0;
		String fileName = "appicon_" + brokersInfo.qsdm;
		imgResource = getResources().getIdentifier(fileName, "mipmap", context.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgResource);
		if (imgResource != 0) {
			brokerIcon.setImageResource(imgResource);
		} else {
			brokerIcon.setImageResource(R.mipmap.login_icon);
		}
		// 选取合适的IP地址
		HashSet<String> addrSet = new HashSet<>();
		String serverAddrList = app.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);

			// The number of '|' bounds the fields tried: 3 bars try addr1..addr3. Lookup stops at
			// the first missing field.
			int count = countOccurrences(serverAddrList, "|");
			for (int ix = 1; ix <= count; ix++) {
				String str = StringUtils.extractField(serverAddrList, "addr" + ix, '=', ',');
				if (TextUtils.isEmpty(str))
					break;

				if (str.contains(brokersInfo.qsName) && !str.contains("股票")) {
					DebugLog.logInfo(TAG, "serveraddr:" + str);
					addrSet.add(str);
				}
			}
		}
		IniFile iniHelper = new IniFile();
		iniHelper.parse(iniHelper.readAsset(context, "brokers.cfg"));
		String addrList = iniHelper.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addrList);

		int count = countOccurrences(addrList, "|");
		for (int ix = 1; ix <= count; ix++) {
			String str = StringUtils.extractField(addrList, "addr" + ix, '=', ',');
			if (TextUtils.isEmpty(str))
				break;

			if (str.contains(brokersInfo.qsName) && !str.contains("股票")) {
				DebugLog.logInfo(TAG, "localaddr:" + str);
				addrSet.add(str);
			}
		}
		// The HashSet drops duplicates between the two sources, so the stored order is not the
		// source order.
		List<String> addressList = new ArrayList<String>();
		addressList.addAll(addrSet);
		for (String addr : addressList) {
			DebugLog.logInfo(TAG, "Final addr--->" + addr);
		}

		this.app.spUtils.putStringList(addressList, "addr_trade_qq");
		this.addressList = filterAddresses(addressList, app.spUtils.getString2("select_addr_trade_qq"));
		this.app.resetConfigurationFile();
		tradeConfig = this.app.getTradeCfg();
		initAccountTypes();
	}

	/**
	 * With a non-empty selection, it returns a one-element list holding the first address that
	 * contains the selection. Example: selection "S" contained only by the second entry gives just
	 * that entry. No selection, or no match, returns the input list itself.
	 */
	private List<String> filterAddresses(List<String> serverAddresses, String selectedAddress) {
		List<String> result = new ArrayList<String>();
		if (!TextUtils.isEmpty(selectedAddress)) {
			for (String address : serverAddresses) {
				if (address.contains(selectedAddress)) {
					result.add(address);
					break;
				}
			}
		}
		return result.size() == 0 ? serverAddresses : result;
	}

	// 帐号类型
	private class AccountOption {
		public int typeCode;
		public String displayName = "";
	}

	/**
	 * Checks input only when the security mode is the captcha (0) and the captcha row is enabled
	 * (authCodeMode 1); every other case passes. The comparison is exact after trimming, and a
	 * mismatch draws a new captcha.
	 */
	private boolean checkAuthCode() {
		if (safeType != 0)
			return true;
		final String verifyCode = authCodeEdit.getText().toString().trim();

		if (authCodeMode == 1) {
			if (verifyCode.length() < 1) {
				showMessageDialog("请输入验证码!");
				return false;
			} else if (!expectedCode.equals(verifyCode)) {
				showMessageDialog("验证码不正确!");
				refreshAuthCode();
				return false;
			}
		} else {
			return true;
		}

		return true;
	}

	/**
	 * Makes a new 4-character captcha, draws it on the icon and stores it as expectedCode. In
	 * debug builds the captcha mode prefills the answer; in release builds the field is cleared,
	 * while debug builds in other modes leave it unchanged.
	 */
	private void refreshAuthCode() {
		int len = 4;
		expectedCode = verifyCodeMaker.generateCode(len);
		authCodeIcon.setBackgroundDrawable(verifyCodeMaker.createCaptchaImage(expectedCode));
		verifyCodeMaker.createCaptchaImage(expectedCode).getBitmap().recycle();
		if(QlMobileApp.getInstance().getIsDebug()) {
			if(safeType == 0){
				authCodeEdit.setText(expectedCode);
			}
		}else {
			authCodeEdit.setText("");
		}
	}
}
