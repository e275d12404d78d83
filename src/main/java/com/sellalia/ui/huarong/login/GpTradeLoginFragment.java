/*
 * Drives the stock-trading login screen: it reads the broker's trade config to build the
 * account-type and security-method choices, collects account, password and verification input,
 * connects to a trade server, sends the login request, and then handles the server replies that
 * arrive as Messages in handleResultMessage. A successful login can pass through an account-hint
 * dialog and a risk-disclosure dialog (checkRiskInfo). When loginType is "1" it also passes
 * through a forced command-password change before enterTrade saves the account, starts the
 * heartbeat and finishes the host activity. Connection objects, account info and device
 * identifiers are shared through the application object (mobileApp, also reached as app), and user
 * choices persist through spUtils. Choosing a broker (onEvent then showBroker) rebuilds the server
 * address list and reloads the trade config, and a connection failure offers a dialog for picking
 * another server and reconnecting.
 */
package com.sellalia.ui.huarong.login;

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

import trade.protocol.TradeConnection;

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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpTradeLoginFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = GpTradeLoginFragment.class.getSimpleName();

	/**
	 * Preference store for the saved login accounts, kept under keys "GP_Account" plus a number;
	 * it is assigned in findViews.
	 */
	public PreferenceHelper cfgStore;
	public Gson gson = new Gson();

	LoginProgressPopup minutePopup;

	/**
	 * Static, so one array is shared by every instance; setupYybSpinner fills it with "name,code"
	 * strings and leaves a null slot wherever a config entry is empty.
	 */
	private static String[] yybOptions = null;
	private YybAdapter yybAdapter = null;//营业部下拉菜单的适配器
	private int bizSetting = -1;//是否启用营业部设置，1表示启用
	private String selectedYyb = "";//选择的营业部
	/**
	 * Written by YybAdapter.getView when it draws the spinner's selected row, and persisted by
	 * saveBusinessCode.
	 */
	private int yybIndex = -1;//营业部的索引
	protected IniFile zhongtaiIni;//中泰的配置文件
	/**
	 * Read from the main ini in findViews; only the value 1 shows the captcha layout and turns on
	 * local captcha checking.
	 */
	private int authCodeMode = -1;//验证码的显示方式，1表示显示图形验证码
	private CaptchaGenerator captchaGenerator = new CaptchaGenerator();//图中的数字验证码生成器
	/**
	 * Text of the captcha currently drawn; checkAuthCode compares the typed input against it.
	 */
	private String authCode;
	private IniFile tradeConfig = null;
	/**
	 * Account sent to the server, built in onClick from the typed text and zjzh; saveGpAccount
	 * also matches saved accounts by this value.
	 */
	private String account;
	/**
	 * Full account number; the input field shows only a masked copy of it, so this field keeps the
	 * value needed for the login.
	 */
	private String zjzh;
	private String tradePwd;
	/**
	 * Command password; it is set from the change-password dialog or from the code input, and
	 * copied into account info once the server accepts it.
	 */
	private String commandPwd;
	/**
	 * Selected security-method code. 0 means the local captcha, 4 sends the typed code as safePwd,
	 * and the machine-binding retry switches it to 1.
	 */
	private int safeType;
	private int accountType;
	/**
	 * Server addresses passed to connectTradeServer; filterAddresses narrows them to the user's
	 * preferred server when one matches.
	 */
	private List<String> addressList;
	/**
	 * Both arrays are keyed 0..n-1 in config order, so key i is also row i in the selection
	 * dialogs.
	 */
	private SparseArray<AccountTypeOption> accountTypes = new SparseArray<>();
	private SparseArray<AccountTypeOption> authTypes = new SparseArray<>();
	/**
	 * Error dialog that is currently shown; handleResultMessage holds back plain message dialogs
	 * while it is visible.
	 */
	private DialogUtils dialog;
	/**
	 * True while the server-choice dialog is open; showErrorDialog returns at once in that state,
	 * so the choice is not interrupted.
	 */
	private boolean addressSelecting;

	private TextView titleView;
	private TextView backView;
	private TextView brokerNameView;
	private ImageView brokerIconView;
	private EditText accountInput;
	private EditText pwdInput;
	private TextView accountTypeView;
	private Button loginButton;
	private LinearLayout minuteLayout;
	private TextView minuteView;
	private Spinner yybSpinner;
	private RelativeLayout yybLayout;
	private ImageView yybIcon;
	private ImageView userIcon;
	private ImageView authCodeImage;
	private EditText authCodeInput;
	private TextView clearView;
	private Button authTypeButton;
	private RelativeLayout authCodeLayout;
	private QlMobileApp mobileApp;
	private String protocolIndex;

	/**
	 * 检查验证码
	 */
	private boolean checkAuthCode() {
		// Only the captcha method (safeType 0) is checked on the device; the server checks the
		// other methods through loginBean.safePwd.
		if (safeType != 0) {
			return true;
		}
		String input = authCodeInput.getText().toString().trim();
		// If authCodeMode isn't 1, the captcha layout is hidden and any input passes.
		if (authCodeMode == 1) {
			if (input.length() < 1) {
				showMessageDialog("请输入验证码!");
				return false;
			} else if (!authCode.equals(input)) {
				showMessageDialog("验证码不正确!");
				refreshCaptcha();
				return false;
			}
		}
		return true;
	}

	/**
	 * 刷新验证码
	 */
	private void refreshCaptcha() {
		// Draws a new four-character code as the background of the captcha image.
		authCode = captchaGenerator.generateCode(4);
		authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
		captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
		// In debug builds the code is prefilled for the captcha method, so a login can be tested
		// without typing; release builds clear the field instead.
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (safeType == 0) {
				authCodeInput.setText(authCode);
			}
		} else {
			authCodeInput.setText("");
		}
	}

	/**
	 * 获取营业部的编号
	 */
	private int getBusinessCode() {
		// An int concatenated with "" is never empty, so the stored value is returned; it becomes
		// the spinner's initial selection.
		if (!TextUtils.isEmpty(mobileApp.spUtils.getInt("Busines_Code")+"")) {
			return mobileApp.spUtils.getInt("Busines_Code");
		}
		return 0;
	}

	/**
	 * 开始登录
	 */
	private void startLogin() {
		// loginType comes from the login reply. For "1", enterTrade runs only after the server
		// confirms the password change (message 100 with arg1 25).
		if ("1".equals(mobileApp.gpAccountInfo.mBasicInfo.loginType)) { //loginType为1时先修改认证口令
			showModifyPwdDialog();
		} else {
			mobileApp.isGpLogin = true;
			enterTrade();
		}
	}

	/**
	 * 读取交易配置文件中的账号类型/安全方式
	 */
	private void loadTradeConfig() {
		// The trade config is loaded lazily; showBroker replaces it after resetConfigurationFile,
		// so a broker change reads the new file.
		if (tradeConfig == null) {
			tradeConfig = mobileApp.getTradeCfg();
		}
		String accTypeStr = tradeConfig.getValue("login", "账号类型", "");
		String safeTypeStr = tradeConfig.getValue("login", "安全方式", "");
		mobileApp.fileVersion = tradeConfig.getValue("base", "ver", "");

		// Entries are separated by '|' and fields by ','. For account types, the label is field 1
		// and the type code is field 2, as StringUtils indexes them. An empty setting still splits
		// into one empty entry, so accountTypes.get(0) below finds an element.
		String[] accountTypeItem = accTypeStr.split("\\|");
		accountTypes.clear();
		if (accountTypeItem.length > 0) {
			for (int i = 0; i < accountTypeItem.length; i++) {
				AccountTypeOption option = new AccountTypeOption();
				option.label = StringUtils.extractToken(accountTypeItem[i], 1, ',');
				option.typeCode = StringUtils.parseIntAtIndex(accountTypeItem[i], 2, ',');
				StringUtils.parseIntAtIndex(accountTypeItem[i], 3, ',');
				accountTypes.put(i, option);
			}
		}
		// A type saved earlier by showAccountTypeDialog takes precedence; otherwise the first
		// configured type is used. Code 7 is labelled customer number, and every other code is
		// labelled fund account.
		int accountTypeGp = mobileApp.spUtils.getIntWithDefault("account_type_gp", -1);
		//如果没有保存转用默认的
		int actType = accountTypeGp == -1 ? accountTypes.get(0).typeCode : accountTypeGp;
		if (actType==7){
			accountTypeView.setText("账户类型(客户号)");
		}else {
			accountTypeView.setText("账户类型(资金账号)");
		}
		accountType = actType;

		//安全方式的处理，多个类型之间采用    | 分隔
		String[] safeTypeItem = safeTypeStr.split("\\|");
		// Security methods use the same layout, but the type code comes from field 3.
		authTypes.clear();
		if (accountTypeItem.length > 0) {
			for (int i = 0; i < safeTypeItem.length; i++) {
				AccountTypeOption option = new AccountTypeOption();
				option.label = StringUtils.extractToken(safeTypeItem[i], 1, ',');
				option.typeCode = StringUtils.parseIntAtIndex(safeTypeItem[i], 3, ',');
				StringUtils.parseIntAtIndex(safeTypeItem[i], 2, ',');
				authTypes.put(i, option);
			}
		}
		// refreshAuthType needs the authTypes just built, and the spinner step reads the branch
		// setting from the same config.
		refreshAuthType();

		setupYybSpinner();
	}

	/**
	 * 将登陆的账号添加到保存的SP中
	 */
	private void saveGpAccount() {
		//已经存在的账号先删除再重新保存
		for (int i = 0; i < mobileApp.COUNTGP+1; i++) {
			// Checks keys GP_Account0 through GP_Account{COUNTGP} and removes the first one whose
			// accName matches. A repeat login therefore moves the account to a new key rather than
			// adding a second copy.
			if (AccountStore.loadAccount(gson, cfgStore, "GP_Account" + i) != null &&
					TextUtils.equals(AccountStore.loadAccount(gson, cfgStore, "GP_Account" + i).accName, account)) {
				AccountStore.removeAccount(cfgStore, "GP_Account" + i);
				break;
			}
		}
		// saveAccountInfo raises COUNTGP and writes under the new key; the counter is then
		// persisted so that findViews can restore it. Example: with COUNTGP 3, the account is
		// saved as GP_Account4 and GPACCOUNTVELUE becomes 4.
		saveAccountInfo();
		mobileApp.spUtils.putInt("GPACCOUNTVELUE", mobileApp.COUNTGP);
	}

	private void refreshAuthType() {
		// With no configured methods, safeType keeps whatever value it had.
		if (authTypes.size() <= 0) {
			return;
		}

		// A saved "auth_code_gp" choice takes precedence over the first entry, unless there is
		// only one method, which is then forced. Example: codes {0,4} with 4 saved give entry 1's
		// label, a numeric password-style input, a hidden captcha image and safeType 4.
		int authCodeGp = mobileApp.spUtils.getIntWithDefault("auth_code_gp", -1);
		int authType = authCodeGp == -1 ? authTypes.get(0).typeCode : authCodeGp;
		// With a single method there is nothing to switch. For the captcha method the switch
		// button is hidden; any other single method keeps the button visible to show its name.
		if (authTypes.size() == 1) {
			authType = authTypes.get(0).typeCode;
			if (authTypes.get(0).typeCode == 0) {
				authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				authTypeButton.setVisibility(View.GONE);
				authCodeImage.setVisibility(View.VISIBLE);
				authCodeInput.setHint("请输入验证码");
			} else {
				authCodeImage.setVisibility(View.GONE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
				authCodeInput.setHint("请口令验证码");
				authCodeInput.setText("");
				authTypeButton.setText(authTypes.get(0).label);
			}
		} else {
			// If the saved code matches no entry, the button text stays as it was, but safeType
			// still takes the saved code.
			for (int i = 0; i < authTypes.size(); i++) {
				if (authTypes.get(i).typeCode == authType) {
					authTypeButton.setText(authTypes.get(i).label);
					break;
				}
			}

			if (authType == 0) {
				authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				authCodeImage.setVisibility(View.VISIBLE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeInput.setHint("请输入验证码");
			} else {
				authCodeImage.setVisibility(View.GONE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
				authCodeInput.setHint("请输入口令验证码");
				authCodeInput.setText("");
			}
		}
		// checkAuthCode, showAuthTypeDialog and sendTradeLogin read this value.
		safeType = authType;
	}

	/**
	 * 保存登陆的营业部编号
	 */
	private void saveBusinessCode() {
		// The branch is persisted only when branch selection is enabled by the config.
		if (bizSetting == 1) {
			mobileApp.spUtils.putInt("Busines_Code", yybIndex);
		}
	}

	/**
	 * 先在SP中保存登录账号的信息，然后修改账号的值
	 */
	private void saveAccountInfo() {
		// The counter is raised first, and the new value becomes the key suffix used below.
		mobileApp.COUNTGP++;
		Account account1 = new Account();
		String accountGp = account;
		String tradePwdGp = tradePwd;
		account1.accName=accountGp;
		account1.accPwd=tradePwdGp;
		// Each holder account (gdzh) from the login reply is stored as a Shares entry under the
		// account, so this must run after gpAccountInfo has been filled.
		for (AccountInfo.StockHolderInfo gdzhInfo : mobileApp.gpAccountInfo.gdzhList) {
			String gdzh = gdzhInfo.gdzh;
			Shares shares = new Shares();
			shares.shaName=gdzh;
			account1.lst.add(shares);
		}
		AccountStore.saveAccount(account1,gson,cfgStore,"GP_Account" +mobileApp.COUNTGP);
	}

	/**
	 * 保存登陆的时间
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		Date dt = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowTime = sdf.format(dt);
		DebugLog.logError("当前时间："+nowTime);
		// Stored encrypted under "login_time_gp", in year-month-day hour:minute:second form.
		mobileApp.spUtils.putEncryptedString("login_time_gp", "" + nowTime);
	}

	/**
	 * 营业部的下拉选择
	 */
	private void setupYybSpinner() {
		if (tradeConfig == null) {
			tradeConfig = mobileApp.getTradeCfg();
		}
		// Only the exact value "yes" enables branch selection; a missing key defaults to "no".
		String isDep = tradeConfig.getValue("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(isDep, "yes")) {
			bizSetting = 1;
		} else {
			bizSetting = -1;
		}
		if (bizSetting == 1) {
			//显示营业部的下拉选择
			yybLayout.setVisibility(View.VISIBLE);
			zhongtaiIni = mobileApp.getTradZtMIniFile();
			// Branch keys are 1-based: a DepAccount of 3 reads dep1, dep2 and dep3 into indices 0
			// to 2, each stored as "name,code".
			int count = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
			yybOptions = new String[count];
			for (int i = 0; i < count; i++)
			{
				String key = "dep" + (i + 1);
				String item = zhongtaiIni.getValue("trade_zhongtai", key, "");
				if (item.length() > 0) {
					String name = StringUtils.extractToken(item, 1, ',');         //营业部的名字
					int qsdm = StringUtils.parseIntAtIndex(item, 3, ',');   //营业部的代码
					yybOptions[i] = name + "," + qsdm;
				}
			}
			yybAdapter = new YybAdapter();
			yybSpinner.setAdapter(yybAdapter);
			// The selection uses the saved index. getView then copies the code of the selected row
			// into mobileApp.yybCode, which sendTradeLogin sends.
			yybSpinner.setSelection(getBusinessCode());//设置spinner的位置
		} else {
			yybLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * dialog选择添加到list
	 */
	private void showAddressDialog() {
		// Reads the list that showBroker stored. Each label is field 2 of its '|'-separated entry,
		// and the entry equal to the current connection address is preselected and marked.
		final List<String> addresses = mobileApp.spUtils.getStringList("addr_trade_gp");
		final String gpAddress = mobileApp.mConnectAddress.gpAddress;
		// With no stored addresses, no dialog is shown.
		if (addresses != null && addresses.size() >= 1) {
			final List<String> list = new ArrayList<String>();
			int index = 0;
			int selected = 0;
			for (String addr : addresses) {
				String name = StringUtils.extractToken(addr, 2, '|');
				if (TextUtils.equals(addr, gpAddress)) {
					selected = index;
					name += " (当前连接服务器)";
				}
				list.add(name);
				index++;
			}

			// Set before the dialog shows so that showErrorDialog stays quiet while the user
			// chooses; it is cleared on a choice or on dismissal.
			addressSelecting = true;
			SingleChoiceDialog menuDialog = new SingleChoiceDialog(context);
			menuDialog.setDialogTitle("选择交易服务器");
			menuDialog.setData(list, selected, new SingleChoiceDialog.OnChoiceListener() {
				@Override
				public void onChoiceSelected(String choice, int position) {
					List<String> newList = new ArrayList<String>();
					// Connects with the chosen address only, so no other server is tried.
					newList.add(addresses.get(position));
					DebugLog.logInfo("address==选择==>"+newList.get(0));
					connectTradeServer(newList);
					addressSelecting = false;
				}
			});
			menuDialog.setOnDismissListener(d -> addressSelecting = false);
			menuDialog.show();
		}
	}

	/**
	 * 修改密码的dialog的弹出
	 */
	private void showModifyPwdDialog() {
		// The dialog does not check its fields itself; its confirm handler passes the inflated
		// view to modfiyPwd for validation and sending.
		View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog menuDialog = new MultiFunctionDialog(getActivity());
		menuDialog.setDialogTitle("修改口令");
		menuDialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String choice, int position) {
				modfiyPwd(view);
			}
		});
		menuDialog.show();
	}

	/**
	 * 进入交易页面
	 */
	private void enterTrade() {
		// Saves the account encrypted as "account_gp", which initAdapter reads back as the
		// prefill, and adds it to the saved account list.
		mobileApp.isGpLogin = true;
		//记录账号，用于登录的初始值
		mobileApp.spUtils.putEncryptedString("account_gp", account);
		saveGpAccount();
		// Starts the heartbeat on its own thread and skips it when there is no trade connection.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (app != null && app.mTradegpNet != null) {
					app.mTradegpNet.startHeartbeat();
					DebugLog.logDebug(TAG, "run: 开始发送心跳");
				}
			}
		}).start();
		// Notifies EventBus subscribers of the login, then saves time and branch; finishing the
		// host activity is the last step.
		EventBus.getDefault().post(new LoginEvent(2, 3));
		saveLoginTime();
		saveBusinessCode();
		getActivity().finish();
	}

	/**
	 * 弹出窗口，进行交易登录的修改
	 */
	public void modfiyPwd(View view) {

		EditText opwd= view.findViewById(R.id.et_pwd);
		EditText npwd= view.findViewById(R.id.et_newPwd);
		EditText cpwd= view.findViewById(R.id.et_confirmPwd);
		String op=opwd.getText().toString().trim();
		// Checks old, new and confirm fields in that order; the first empty field stops with a
		// toast.
		if (TextUtils.isEmpty(op)){
			showToast("请输入原密码");
			return;
		}
		String np=npwd.getText().toString().trim();
		if (TextUtils.isEmpty(np)){
			showToast("请输入新密码");
			return;
		}
		String cp=cpwd.getText().toString().trim();
		if (TextUtils.isEmpty(cp)){
			showToast("请输入确认密码");
			return;
		}
		// Type 4 is passed as pwdType. commandPwd is kept so the success reply (arg1 25) can store
		// it in account info.
		if (TextUtils.equals(np,cp)){
			commandPwd=np;
			//发送交易的密码
			sendModifyPwd(op,np,4);
		}else {
			showToast("新密码与确认密码不一致,请重新输入");
		}

	}

	/**
	 * 获取股票账号
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled result from any activity started here, including the account picker and the
		// risk activity, finishes the host activity.
		if (resultCode == Activity.RESULT_CANCELED) {
			getActivity().finish();
		} else if (resultCode == 577) {
			zjzh = intent.getStringExtra("account_gp_zjzh");
			String account = intent.getStringExtra("account_gp_zjzh");
			accountInput.setText(StringUtils.maskMiddle(account));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}
		// Request 102 is the RiskCheckActivity started from checkRiskInfo; RESULT_OK continues the
		// login.
		if (requestCode == 102) {
			if (resultCode == Activity.RESULT_OK) {
				startLogin();
			}
		}
	}

	/**
	 * 所有的按键的监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Checks run in this order: network, account, password, local captcha, then the
			// phone-state permission. The connection starts only after all pass, either here or
			// from onRequestPermissionsResult.
			case R.id.btn_login_trade:
				String type = accountInput.getText().toString().trim();
				tradePwd = pwdInput.getText().toString().trim();
				if (!DeviceInfoUtil.isNetworkAvailable(context)) {
					showMessageDialog("请检查网络是否连接!");
					return;
				}
				if (TextUtils.isEmpty(type)) {
					showToast("输入账户不能为空！");
					return;
				}
				// The field may show the masked form of zjzh, so the typed text and zjzh both go
				// through StringUtils.fallbackIfMasked to produce the account.
				account = StringUtils.fallbackIfMasked(type,zjzh);
				if (TextUtils.isEmpty(tradePwd)) {
					showToast("输入密码不能为空！");
					return;
				}
				if (checkAuthCode()) {    //登录认证
					if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) { //获取设备信息的权
						DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
						// Request code 122 is handled in onRequestPermissionsResult, which
						// connects whether or not the permission is granted.
						requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
					} else {
						DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
						mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
						mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
						mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
						mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
						connectTradeServer(addressList);
					}
				}
				break;
			case R.id.layout_logingp_on:  //选择登录保持的分钟数
				// The chosen minutes are saved under "ProgressTimeGP_progress" and copied into
				// mobileApp.ProgressTimeGP; initAdapter reads them back.
				minutePopup = new LoginProgressPopup(getActivity(), 1);
				minutePopup.setAnimationStyle(R.style.PopupAnimation);

				if(minutePopup.isShowing()){
					minutePopup.dismiss();
				}else{
					minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
					minutePopup.isShowing();
					minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
						@Override
						public void onLogin(String progress) {
							minuteView.setText(progress+"分钟");
							mobileApp.spUtils.putEncryptedString("ProgressTimeGP_progress", progress);
							mobileApp.ProgressTimeGP = progress;
						}
					});
				}
				break;
			case R.id.iv_yyb2:
				yybSpinner.performClick();
				break;
			case R.id.iv_user://选择账户
				// Opens the account picker with request 1; the picked account comes back with
				// result code 577.
				Intent intent1 = new Intent(getActivity(), AccountManageActivity.class);
				intent1.putExtra("from_which_page_account", 14);
				startActivityForResult(intent1, 1);
				break;
			case R.id.iv_authCode:    //验证码的刷新
				refreshCaptcha();
				break;
			case R.id.iv_accType: //账户类型的选择
				// With one type or none there is nothing to choose, so no dialog opens.
				if (accountTypes.size() <= 1) {
					return;
				}
				showAccountTypeDialog(accountTypes);
				break;
			case R.id.bt_check: //安全方式的验证
				// Same rule for security methods: a dialog only when there are at least two.
				if (authTypes.size() <= 1) {
					return;
				}
				showAuthTypeDialog(authTypes);
				break;
			case R.id.tv_clear:
				accountInput.setText("");

				break;
		}
	}

	/**
	 * 接收到账号的按钮监听信息
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent brokersEvent) {
		// A null broker payload is ignored. The code and name are persisted so that initBrokers
		// can restore the broker next time.
		BrokersInfo brokersInfo = brokersEvent.getBrokers();
		if (brokersInfo == null) {
			return;
		}
		showBroker(brokersInfo);
		mobileApp.spUtils.putInt("brokers_code", brokersInfo.qsdm);
		mobileApp.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
	}

	/**
	 * 设备信息读取权限的申请，122为申请码
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 122:
				// If the permission is denied, placeholder identifiers are stored and the login
				// still goes ahead, carrying those placeholders in loginBean.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mobileApp.IMEI = DeviceInfoUtil.getImei(getActivity());
					mobileApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
					mobileApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
					mobileApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
					connectTradeServer(addressList);
				} else {
					mobileApp.IMEI = "NoPermissionGetIMEI";
					mobileApp.IMSI = "NoPermissionGetIMSI";
					mobileApp.ICCID = "";
					mobileApp.LINENUMBER = "";
					connectTradeServer(addressList);
				}
				break;
		}
	}

	/**
	 * 内部类，监听所点击的对象
	 */
	private View.OnClickListener yybClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				// Tapping the broker row opens the broker selection screen.
				case R.id.rl_account://证券公司的选择
					Intent intent_qs = new Intent(context, QLSelectBrokersActivity.class);
					startActivity(intent_qs);
					break;
			}
		}
	};

	/**
	 * 输入账户内容变化的监听器
	 */
	TextWatcher accountWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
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
	 * 连接股票交易服务器
	 */
	private void connectTradeServer(List<String> list) {
		// Each new attempt clears the server-choice flag, so later failures can show the error
		// dialog.
		addressSelecting = false;
		showLoading("登录中，请稍侯...");
		// initGpTradeNet builds the connection from the list; a null result means there is no
		// address to use.
		mobileApp.initGpTradeNet(list);
		TradeConnection tradeNet = mobileApp.mTradegpNet;
		if (tradeNet == null) {
			showToast("无股票交易连接地址");
			dismissLoading();
			return;
		}
		// Replies from the connection are delivered to this fragment's handler, which leads to
		// handleResultMessage.
		tradeNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接：" + !mobileApp.mTradegpNet.checkWorker());
		// A connection whose worker is still alive reconnects with connectWithVersion; otherwise a
		// new connection is opened with a fixed protocol version string.
		if (mobileApp.mTradegpNet.checkWorker()) {
			mobileApp.mTradegpNet.connectWithVersion();
		} else {
			mobileApp.mTradegpNet.connectTrade("20090514.01");
		}
	}

	/**
	 * 发送风险认证的状态
	 */
	private void sendRiskResult(String key) {
		// Sends the pressed button key, with the stored account and password, through querySdxG;
		// the reply also arrives on this handler.
		app.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		AccountInfo.BasicInfo basicInfo = app.gpAccountInfo.mBasicInfo;
		sdxInfo.zjzh = basicInfo.ZJZH;
		sdxInfo.tradePwd = basicInfo.PassWord;
		sdxInfo.mutualValue = key;
		app.mTradegpNet.querySdxG(sdxInfo);
	}

	/**
	 * 风险认证的操作
	 */
	private void checkRiskInfo() {
		// An empty RiskInfo skips the disclosure dialog and goes straight on with the login.
		final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {
			Bundle args = new Bundle();
			args.putString("dialog_content", riskInfo);
			args.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
			final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
			final String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
			sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton button) {
					sdxDialog.dismiss();
					// ForceRiskBJ empty or "0": key "0" stops and any other key continues. "1":
					// keys 1 and 2 continue, keys 3 and 4 open the agreement. "2": as for "1", but
					// the key is first reported to the server when MutualBJ is "1", and key 0 is
					// then reported without logging in.
					if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) { //没收到配置
						if ("0".equals(button.key)) {
							return;
						}
						startLogin();
					}
					if ("1".equals(forceRiskBj)) {
						if ("0".equals(button.key)) {
							return;
						} else if ("1".equals(button.key) || "2".equals(button.key)) {
							startLogin();
						} else if ("3".equals(button.key) || "4".equals(button.key)) {
							//跳转协议
							String ini = app.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(ini)) {
								// A value starting with http opens in a browser. Any other value
								// is read as a comma list whose second field's first character is
								// the protocol index; example "a,7x" gives "7" for
								// RiskCheckActivity, started with request 102.
								if (ini.toLowerCase().startsWith("http") || ini.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(ini));
									startActivity(intent);
								} else {
									String[] strs = ini.split(",");
									protocolIndex = strs[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									try {
										Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("protical_index", protocolIndex);
										bundle.putInt("from_where", 2); //从交易过来
										intent.putExtras(bundle);
										startActivityForResult(intent, 102);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}

					// MutualBJ "1" means the pressed key is sent back with sendRiskResult; any
					// other value skips that report.
					String mutualBj = app.gpAccountInfo.mBasicInfo.MutualBJ;
					if ("2".equals(forceRiskBj)) {
						if ("0".equals(button.key)) {
							if ("1".equals(mutualBj)) {
								sendRiskResult(button.key);
							}
						} else if ("1".equals(button.key) || "2".equals(button.key)) {
							if ("1".equals(mutualBj)) {
								sendRiskResult(button.key);
								startLogin();
							} else {
								startLogin();
							}
						} else if ("3".equals(button.key) || "4".equals(button.key)) {
							//跳转协议
							String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(url)) {
								if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
								} else {
									String[] strs = url.split(",");
									protocolIndex = strs[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									try {
										Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
										Bundle bundle = new Bundle();
										bundle.putString("protical_index", protocolIndex);
										bundle.putInt("from_where", 2); //从交易过来
										intent.putExtras(bundle);
										startActivityForResult(intent, 102);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			});

			// Shown through the fragment manager with tag "riskInfo"; the listener above runs once
			// a button is pressed.
			sdxDialog.show(getFragmentManager(), "riskInfo");
		} else {
			startLogin();
		}
	}

	@Override
	public int getLayoutId() {
		// Besides returning the layout, this sets mobileApp and iniFile, which findViews then
		// reads.
		mobileApp = app;
		iniFile = mobileApp.getMIniFile();

		// With the SMS switch on and no saved phone, the phone verification screen opens with
		// request 1; a cancelled result there finishes the host activity through onActivityResult.
		if (iniFile.getInt("SmsSwitch", "switch", 0) == 1) {
			if (TextUtils.isEmpty(mobileApp.spUtils.getString2("phone"))) {
				Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
				intent.putExtra("from_which_page", 10);
				startActivityForResult(intent, 1);
			}
		}
		return R.layout.ql_activity_login_gp;
	}

	@Override
	public void initAdapter() {
		// initBrokers may call showBroker, which already runs loadTradeConfig; the call here loads
		// the config as well when no broker was restored.
		initBrokers();
		loadTradeConfig();
		titleView.setText(R.string.ql_gp_trade_login);
		
		// The account saved by enterTrade is shown masked, with the full value kept in zjzh.
		String accountLogin = app.spUtils.getString2("account_gp");
		if (!TextUtils.isEmpty(accountLogin)) {
			zjzh = accountLogin;
			accountInput.setText(StringUtils.maskMiddle(zjzh));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}

		// authCodeMode 1 shows the captcha layout and draws the first code.
		if (authCodeMode == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshCaptcha();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}

		// A saved minute value takes precedence; otherwise the app's current ProgressTimeGP is
		// shown.
		String progressTime = mobileApp.spUtils.getString2("ProgressTimeGP_progress");//获取保存的分钟数
		if(!TextUtils.isEmpty(progressTime)){
			minuteView.setText(progressTime+"分钟");
			mobileApp.ProgressTimeGP = progressTime ;
		} else {
			minuteView.setText(mobileApp.ProgressTimeGP +"分钟");
		}

		// Starts from the stored address list, narrowed to the user's preferred server
		// "select_addr_trade_gp" when it matches.
		addressList = filterAddresses(mobileApp.spUtils.getStringList("addr_trade_gp"), mobileApp.spUtils.getString2("select_addr_trade_gp"));
	}

	@Override
	public void findViews() {
		rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
		// authCodeMode is read here, before initAdapter uses it.
		authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);//获取验证码的显示方式

		titleView = rootView.findViewById(R.id.tv_title);
		backView = rootView.findViewById(R.id.tv_back);
		brokerNameView = rootView.findViewById(R.id.tv_qs);//券商
		brokerIconView = rootView.findViewById(R.id.iv_qsicon);//图标
		accountInput = rootView.findViewById(R.id.et_user);
		pwdInput = rootView.findViewById(R.id.et_pwd);
		accountTypeView = rootView.findViewById(R.id.tv_type);
		loginButton = rootView.findViewById(R.id.btn_login_trade);
		minuteLayout = rootView.findViewById(R.id.layout_logingp_on);
		minuteView = rootView.findViewById(R.id.tv_logingp_minute);
		yybSpinner = rootView.findViewById(R.id.spinner_yyb);
		TextView tv_yyb = rootView.findViewById(R.id.tv_yyb);
		yybLayout = rootView.findViewById(R.id.rl_yyb_code);
		yybIcon = rootView.findViewById(R.id.iv_yyb2);
		userIcon = rootView.findViewById(R.id.iv_user);
		authCodeInput = rootView.findViewById(R.id.et_authCode);
		authCodeImage = rootView.findViewById(R.id.iv_authCode);
		authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
		clearView = rootView.findViewById(R.id.tv_clear);

		cfgStore = PreferenceHelper.getInstance(getActivity());
		// Restores the saved-account counter so that saveGpAccount continues the numbering.
		mobileApp.COUNTGP = mobileApp.spUtils.getInt("GPACCOUNTVELUE");
		authTypeButton = rootView.findViewById(R.id.bt_check);

		accountInput.addTextChangedListener(accountWatcher);
		bindClickListeners();
	}

	/**
	 * 账户的界面信息初始化
	 */
	public void initBrokers() {
		// Broker setup runs only when qsdm in the main ini is 0. A missing key reads as -1 and
		// returns early, as does any other value.
		int qsdm = iniFile.getInt("login", "qsdm", -1);
		if (qsdm != 0) {
			return;
		}
		// A stored broker code of 0 means no broker has been chosen yet.
		if (mobileApp.spUtils.getInt("brokers_code") != 0) {
			mobileApp.mBrokersInfo = new BrokersInfo();
			mobileApp.mBrokersInfo.qsdm = mobileApp.spUtils.getInt("brokers_code");
			mobileApp.mBrokersInfo.qsName = mobileApp.spUtils.getString2("brokers_name");
			showBroker(mobileApp.mBrokersInfo);
		} else {
			brokerNameView.setText("请选择券商");
		}

		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row is clickable only when no broker is set or the trade login is not active.
		if (mobileApp.mBrokersInfo == null || !mobileApp.isTradeLogin) {
			rootView.findViewById(R.id.rl_account).setOnClickListener(yybClickListener);
		}
	}

	/**
	 * 设置事件的监听
	 */
	protected void bindClickListeners() {
		backView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		minuteLayout.setOnClickListener(this);
		yybLayout.setOnClickListener(this);
		yybIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		authTypeButton.setOnClickListener(this);
		clearView.setOnClickListener(this);
	}

	/**
	 * 发送修改交易密码
	 */
	private void sendModifyPwd(String pwd, String newPwd, int type) {
		mobileApp.mTradegpNet.setHandler(handler);
		ModfiyPwdBean modifyPwdBean = new ModfiyPwdBean();
		AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
		modifyPwdBean.zjzh = basicInfo.ZJZH;
		modifyPwdBean.tradePwd = basicInfo.PassWord;
		modifyPwdBean.pwd = pwd;
		modifyPwdBean.newPwd = newPwd;
		modifyPwdBean.pwdType = type;
		mobileApp.mTradegpNet.changePassword(modifyPwdBean);
	}

	/**
	 * 检查在字符串多少个"|"
	 */
	private int countOccurrences(String fullString, String stringToCount) {
		// The sentinel -2 makes the first search start at 0. Example "a|b|c": a search from 0
		// finds 1, from 2 finds 3, and from 4 returns -1, giving 2. An empty string gives 0.
		int start = -2;
		int occurrence = 0;
		while (start != -1) {
			if (start == -2) {
				start = -1;
			}
			start += 1;
			start = fullString.indexOf(stringToCount, start);
			if (start != -1) {
				occurrence++;
			}
		}
		return occurrence;
	}

	@Override
	public void handleResultMessage(Message msg) {
		// Codes handled: 100 is a normal reply with a sub-code in arg1, 102 a login error text,
		// 107 a login failure, and 205 a connection failure.
		switch (msg.what) {
			case 100:
				int arg1 = msg.arg1;
				// arg1 0 means the connection is ready: the current password and the code input
				// are sent as the login.
				if (arg1 == 0) {
					tradePwd = pwdInput.getText().toString().trim();
					commandPwd = authCodeInput.getText().toString().trim();
					loginWithDeviceIp(account, tradePwd, accountType);
				} else if (arg1 == 1) {
					dismissLoading();
					AccountInfo.BasicInfo basicInfo = mobileApp.gpAccountInfo.mBasicInfo;
					basicInfo.safeType = safeType;
					basicInfo.accountType = accountType;
					basicInfo.PassWord = tradePwd;
					basicInfo.CommandPassWord = commandPwd;
					// With risk checks enabled, a non-empty account hint is shown first, and
					// checkRiskInfo runs after it is confirmed.
					if (app.gpSdxEnable) {//开启风险认证
						String accHint = app.gpAccountInfo.mBasicInfo.AccountHint;
						if (!TextUtils.isEmpty(accHint)) {
							Bundle args = new Bundle();
							args.putString("dialog_content", accHint);
							args.putString("dialog_button", getString(R.string.ql_ok));
							final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(args);
							sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
								@Override
								public void onButtonClick(SdxDialogFragment.DialogButton button) {
									sdxDialog.dismiss();
									checkRiskInfo();
								}
							});
							sdxDialog.show(getFragmentManager(), "accounthint");
						} else {
							checkRiskInfo();
						}
					} else {
						startLogin();
					}
				} else if (arg1 == 25) { //修改认证口令回调
					showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					mobileApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					mobileApp.isGpLogin = true;
					enterTrade();
					saveLoginTime();
					saveBusinessCode();
					getActivity().finish();
				}
				break;
			case 102:
				if (msg.obj instanceof String) {
					String loginInfo = (String) msg.obj;
					// Broker 34 only: a machine-binding message while safeType isn't 1 resends the
					// login with safeType 1. Because safeType is now 1, this retry can happen only
					// once.
					if (app.getMIniFile().getInt("login", "qsdm", 0) == 34 && loginInfo.contains("您的账户已做过机器绑定") && safeType != 1) {
						DebugLog.logError("您的账户已做过机器绑定");
						safeType = 1;
						loginWithDeviceIp(account, tradePwd, accountType);
						return;
					}
					dismissLoading();
					// A connection failure opens the error dialog with server choice; any other
					// text appears as a message, unless the error dialog is already showing.
					if (loginInfo.contains("连接交易服务器失败")) {
						showErrorDialog("连接交易服务器失败!");
						return;
					}
					if (dialog == null || !dialog.isShowing()) {
						showMessageDialog((String) msg.obj);
					}
				}
				// The captcha is redrawn after each failure here, so the next attempt needs a new
				// code.
				refreshCaptcha();
				break;
			case 107:
				// Clears the logged-in flag. arg1 1 reports a connection failure; otherwise any
				// text sent with the reply is shown as a toast.
				app.isGpLogin = false;
				dismissLoading();
				if (msg.arg1 == 1) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					if (msg.obj instanceof String) {
						showToast((String) msg.obj);
					}
				}
				refreshCaptcha();
				break;
			case 205:
				dismissLoading();
				// Checks the network again to tell a server failure (error dialog with server
				// choice) from a local network problem (toast).
				if (DeviceInfoUtil.isNetworkAvailable(context)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshCaptcha();
				break;
		}
	}

	/**
	 * 安全方式选择的dialog
	 * @param items
	 */
	private void showAuthTypeDialog(SparseArray<AccountTypeOption> items) {
		int index = 0;
		String[] authTypeItems = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			// Preselects the row whose code equals safeType; row 0 is used when none matches.
			if (items.get(i).typeCode == safeType) {
				index = i;
			}
			authTypeItems[i] = items.get(i).label;
		}

		MultiFunctionDialog menuDialog = new MultiFunctionDialog(getActivity());
		menuDialog.showListWithSelection(authTypeItems, index, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String choice, int position) {
				// The choice is saved as "auth_code_gp", which refreshAuthType reads as the
				// default on the next load.
				mobileApp.spUtils.putInt("auth_code_gp", items.get(position).typeCode);
				safeType = items.get(position).typeCode;
				if (items.get(position).typeCode == 0) {
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeInput.setHint("请输入验证码");
					refreshCaptcha();
				} else {
					authCodeImage.setVisibility(View.GONE);
					authCodeInput.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
					authCodeInput.setHint("请输入口令验证码");
					authCodeInput.setText("");
				}
				authTypeButton.setText(choice);
			}
		});
		menuDialog.show();
	}

	/**
	 * 显示账户类型的选择
	 */
	private void showAccountTypeDialog(SparseArray<AccountTypeOption> items) {
		int index = 0;
		String[] accountTypeItems = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).typeCode == accountType) {
				index = i;
			}
			accountTypeItems[i] = items.get(i).label;
		}

		MultiFunctionDialog menuDialog = new MultiFunctionDialog(getActivity());
		menuDialog.showListWithSelection(accountTypeItems, index, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String choice, int position) {
				// The choice is saved as "account_type_gp", which loadTradeConfig prefers over the
				// first configured type.
				mobileApp.spUtils.putInt("account_type_gp", items.get(position).typeCode);
				accountType = items.get(position).typeCode;
				if (items.get(position).typeCode ==7 ){
					accountTypeView.setText("账户类型(客户号)");
				}else {
					accountTypeView.setText("账户类型(资金账号)");
				}
			}
		});
		menuDialog.show();
	}

	/**
	 * 登录交易服务器
	 */
	public void loginWithDeviceIp(final String account, final String tradePwd, final int accountType) {
		// The device IP lookup and the send both happen inside the CallbackUtil.execute callback.
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				sendTradeLogin(account, tradePwd, accountType,
						DeviceInfoUtil.getIpAddress());
			}
		});
	}

	/**
	 * 发送交易的登录
	 */
	private void sendTradeLogin(String account, String trimPwd, int accountType, String ip) {
		mobileApp.mTradegpNet.setHandler(handler);
		TradeLoginBean loginBean = new TradeLoginBean();
		// att and market are always sent as 0; the account type comes from the caller.
		loginBean.type = accountType;
		loginBean.att = 0;
		loginBean.market = 0;
		loginBean.account = account;
		loginBean.tradePwd = trimPwd;
		loginBean.phone = mobileApp.spUtils.getString2("phone");
		loginBean.ip = ip;
		loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
		loginBean.imei = mobileApp.IMEI;
		loginBean.imsi = mobileApp.IMSI;
		loginBean.iccid = mobileApp.ICCID;     //SIM卡卡号
		loginBean.lineNumber = mobileApp.LINENUMBER;   //手机号码
		loginBean.version = "V5.4.0.63(20210309)"; // 客户端版本号
		loginBean.code_yyb = mobileApp.yybCode;   //营业部代码
		loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
		// Only method 4 sends the typed code as safePwd; every other method sends an empty string.
		if (safeType == 4) {
			loginBean.safeType = safeType;
			loginBean.safePwd = authCodeInput.getText().toString().trim();
		} else {
			loginBean.safeType = safeType;
			loginBean.safePwd = "";
		}
		loginBean.fileVersion = mobileApp.fileVersion;
		mobileApp.mTradegpNet.login(loginBean);
		// After sending, the request is also stored encrypted as JSON under "gplogin_info".
		mobileApp.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginBean));
	}

	/**
	 * 显示券商Logo和采连接设置界面
	 * @param brokersInfo
	 */
	private void showBroker(BrokersInfo brokersInfo) {
		brokerNameView.setText(brokersInfo.qsName);
		mobileApp.mBrokersInfo = brokersInfo;
		// Icons follow the pattern "appicon_" plus the broker code, e.g. qsdm 34 looks up
		// appicon_34; if no resource is found (id 0), the default login icon is used.
		String imgUrl = "appicon_" + brokersInfo.qsdm;
		int imgId = getResources().getIdentifier(imgUrl, "mipmap", context.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		brokerIconView.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

		// The set removes addresses found in both sources; the list built from it does not keep
		// any source order.
		HashSet<String> remoteAddressTemp = new HashSet<String>();
		String serverAddrs = mobileApp.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrs)) {
			DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrs);
			// The number of '|' separators sets how many keys addr1..addrN are read; the loop
			// stops early at the first missing key.
			int count = countOccurrences(serverAddrs, "|");
			for (int i = 1; i <= count; i++) {
				String tmp = StringUtils.extractField(serverAddrs, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(tmp)) {
					break;
				}
				// Keeps entries that contain the broker name and do not contain "期权".
				if (tmp.contains(brokersInfo.qsName) && !tmp.contains("期权")) {
					DebugLog.logInfo(TAG, "serveraddr:" + tmp);
					remoteAddressTemp.add(tmp);
				}
			}
		}

		IniFile brokerCfg = new IniFile();
		brokerCfg.parse(brokerCfg.readAsset(context, "brokers.cfg"));
		String addrList = brokerCfg.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addrList);
		// Applies the same filtering to the bundled brokers.cfg asset.
		int count = countOccurrences(addrList, "|");
		for (int i = 1; i <= count; i++) {
			String localAddr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(localAddr)) {
				break;
			}
			if (localAddr.contains(brokersInfo.qsName) && !localAddr.contains("期权")) {
				DebugLog.logInfo(TAG, "localaddr:" + localAddr);
				remoteAddressTemp.add(localAddr);
			}
		}

		List<String> finalAddresses = new ArrayList<String>();
		finalAddresses.addAll(remoteAddressTemp);

		for (String s : finalAddresses) {
			DebugLog.logInfo(TAG, "Final addr--->" + s);
		}

		// Stored for showAddressDialog and initAdapter, then narrowed to the preferred server for
		// the next connection.
		mobileApp.spUtils.putStringList(finalAddresses, "addr_trade_gp");
		this.addressList = filterAddresses(finalAddresses, mobileApp.spUtils.getString2("select_addr_trade_gp"));

		DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + brokersInfo.qsdm + ".ini");
		// resetConfigurationFile and getTradeCfg load the config of the new broker, which
		// loadTradeConfig then turns into types, methods and the branch spinner.
		mobileApp.resetConfigurationFile();

		tradeConfig = mobileApp.getTradeCfg();

		loadTradeConfig();
	}

	/**
	 * 取第一个包含所选地址的服务器地址，没有时返回全部地址
	 */
	private List<String> filterAddresses(List<String> addressList, String index) {
		List<String> tmp = new ArrayList<String>();
		// Example: entries ["A|x","B|y"] with index "B" give ["B|y"]. If there is no match or the
		// index is empty, the original list itself is returned.
		if (!TextUtils.isEmpty(index)) {
			for (String addr : addressList) {
				if (addr.contains(index)) {
					tmp.add(addr);
					break;
				}
			}
		}
		if (tmp.size() == 0) {
			return addressList;
		} else {
			return tmp;
		}
	}

	/**
	 * yyb适配器
	 */
	private class YybAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Shows no rows until setupYybSpinner has filled the array.
			return yybOptions == null ? 0 : yybOptions.length;
		}

		@Override
		public Object getItem(int position) {
			// The row position is used as both the item and its id.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.textView = convertView.findViewById(R.id.tv_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A null slot is drawn as a blank row.
			String[] str = (yybOptions[position] == null ? "" : yybOptions[position]).split(",");
			// Drawing the selected row is what records the selection: it sets selectedYyb,
			// yybIndex and mobileApp.yybCode, e.g. "name,123" shows "name" and sets the code
			// "123".
			if (position == yybSpinner.getSelectedItemPosition() && yybOptions[position] != null) {
				selectedYyb = yybOptions[position];
				yybIndex = position;
				mobileApp.yybCode=str[1];
			}
			viewHolder.textView.setText(""+str[0]);
			return convertView;
		}

		public final class ViewHolder {
			public TextView textView;
		}
	}

	/**
	 * One configured choice: label is the text shown in dialogs, and typeCode is the value stored
	 * in accountType or safeType.
	 */
	private class AccountTypeOption {
		public String label = "";
		public int typeCode;
	}

	/**
	 * 错误弹合dialog
	 */
	private void showErrorDialog(String msg) {
		if (addressSelecting) return;     //正在选择服务器，不显示连接超时弹窗，会打断dialog
		try {
			// Closes any previous error dialog, so that only one is on screen.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog = null;
			}
			dialog = new DialogUtils(context, "提示", msg, null, true);
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					// OK opens the server-choice dialog, so the user can reconnect to another
					// address.
					showAddressDialog();
					dialog.dismiss();
				}

				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			// Any exception from building or showing the dialog is logged and not rethrown.
			DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
		}
	}
}
