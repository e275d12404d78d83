/*
 * Runs the stock trading login screen: it collects account, password and an optional captcha or
 * token code, lets the user pick a broker, server and department, then connects to the trading
 * server and logs in. getLayoutId must run first because it assigns qlApp and iniFile, which
 * findViews reads; findViews must run before initAdapter, which uses its views and authCodeMode.
 * The login tap runs startTradeLogin, and server replies come back through handleResultMessage. A
 * successful reply can pass through the account-hint, risk and password-change dialogs before
 * finishLogin saves the account and closes the activity. Most state lives in fields shared by
 * these steps (safeType, accountType, accountName, tradePwd, commandPwd, tradeAddrs) and in qlApp
 * and its preferences.
 */
package com.sellalia.ui.datong.login;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.datong.fz.R;
import com.sellalia.common.base.BaseFragment;

import trade.protocol.RecordSet;

import com.google.gson.Gson;
import com.sellalia.common.app.IClickCallBack;
import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.Account;
import com.sellalia.common.bean.AccountInfo;
import com.sellalia.common.bean.BrokersEvent;
import com.sellalia.common.bean.BrokersInfo;
import com.sellalia.common.bean.ModfiyPwdBean;
import com.sellalia.common.bean.SdxInfo;
import com.sellalia.common.bean.Shares;
import com.sellalia.common.bean.TradeBaseBean;
import com.sellalia.common.bean.TradeLoginBean;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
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

/**
 * Implements View.OnClickListener so one switch in onClick handles most taps; the broker row uses
 * brokerClickListener instead.
 */
public class GpLoginFragment extends BaseFragment implements View.OnClickListener{
	private static final String TAG = GpLoginFragment.class.getSimpleName();
	/**
	 * Created in findViews; AccountStore uses it to keep saved accounts under keys "GP_Account"
	 * plus an index.
	 */
	public PreferenceHelper accountCache;
	public Gson gson = new Gson();
	/**
	 * Set in getLayoutId to the inherited app object; it is null until getLayoutId has run.
	 */
	private QlMobileApp qlApp;
	private ImageView brokerIcon;
	private TextView titleText;
	private TextView backButton;
	private TextView brokerNameText;
	private EditText accountInput;
	private EditText pwdInput;
	private Button loginButton;
	private LinearLayout loginLayout;
	private TextView progressText;
	private RelativeLayout depLayout;
	private Spinner depSpinner;
	private DepartmentAdapter depAdapter = null;
	private ImageView brokerIconButton;
	private ImageView accountButton;
	private EditText authCodeInput;
	private ImageView authCodeImage;

	private RelativeLayout authCodeLayout;
	/**
	 * 1 when the trade config asks for a department, otherwise -1; saveBusinessCode only writes
	 * when it is 1.
	 */
	private int needDepSelect = -1;
	private String selectedDep = "";
	/**
	 * Static, so it is shared by every instance; each entry is "name,code", and an entry stays
	 * null when its config line is empty.
	 */
	private static String[] depNames = null;
	private int selectedDepIndex = -1;
	/**
	 * Read from LoginAuthCode/authcode in findViews; only the value 1 shows the captcha and makes
	 * validateAuthCode check it.
	 */
	private int authCodeMode = -1;

	/**
	 * Text drawn in the current captcha image; validateAuthCode compares the typed code with it.
	 */
	private String captchaCode;
	private CaptchaGenerator codeGenerator = new CaptchaGenerator();
	/**
	 * Server addresses passed to initGpTradeNet; filterAddrList may narrow this to the one server
	 * the user picked before.
	 */
	private List<String> tradeAddrs;
	private IniFile tradeCfg = null;
	/**
	 * Holds the auth code typed at connect time, or the new password from the change dialog so the
	 * success reply can store it.
	 */
	private String commandPwd;
	private int accountType;
	/**
	 * Both lists are keyed 0..n-1 by parse position, so get(i) works as a plain index in the
	 * dialogs.
	 */
	private SparseArray<OptionItem> accountTypes = new SparseArray<>();
	private SparseArray<OptionItem> authTypes = new SparseArray<>();
	/**
	 * Code of the chosen auth method: 0 enables the local captcha check, 4 sends the typed code as
	 * safePwd, and 1 is forced by the device-binding retry.
	 */
	private int safeType;
	private Button authTypeButton;
	/**
	 * True while the server chooser is open; showErrorDialog returns early then, so no error
	 * dialog covers the chooser.
	 */
	private boolean addrDialogShown;
	protected IniFile depIni;
	LoginProgressPopup popupWindow;
	/**
	 * Unmasked account number from preferences or the account manager, while the input shows only
	 * the masked form.
	 */
	private String accountNo;
	/**
	 * Account actually sent to the server and saved after login.
	 */
	private String accountName;
	private String tradePwd;
	/**
	 * Shows the clear button only while the account field has text.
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
			if(s.length() > 0){
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.GONE);
			}
		}
	};
	private TextView clearButton;
	private TextView accountTypeText;
	private DialogUtils errorDialog;

	@Override
	public int getLayoutId() {
		// Assigns both qlApp and the inherited iniFile here, so this must run before findViews,
		// which reads them.
		iniFile = (qlApp = app).getMIniFile();
		// The binding screen returns through onActivityResult, where RESULT_CANCELED finishes the
		// whole activity.
		if(iniFile.getInt("SmsSwitch", "switch", 0)==1 &&   //有短信业务开关,没绑定,跳转到绑定界面
				TextUtils.isEmpty( qlApp.spUtils.getString("phone"))){
			Intent intent2 = new Intent(getActivity(), AuthCodeActivity.class);
			intent2.putExtra("from_which_page", 10);//跳转到绑定界面
			startActivityForResult(intent2, 1);
		}
		return R.layout.ql_activity_login_gp;
	}

	@Override
	public void initAdapter() {
		// initBrokers may call updateBrokerInfo, which already runs loadAccountTypes; the second
		// call here also covers the case where no broker was restored.
		initBrokers();
		loadAccountTypes();
		titleText.setText(R.string.ql_gp_trade_login);
		// account_gp is written by finishLogin; the full value goes into accountNo and only the
		// masked text into the field.
		String gdZhang = app.spUtils.getString("account_gp");
		if(!TextUtils.isEmpty(gdZhang)){
			accountNo = gdZhang;
			accountInput.setText(StringUtils.maskMiddle(gdZhang));
			// Puts the cursor after the last character of the masked text.
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}
		if(authCodeMode == 1){
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		}else{
			authCodeLayout.setVisibility(View.GONE);
		}

		// A saved progress value overrides the app default and is copied back into it, so both
		// stay the same.
		String ProgressTimeGP_progress = qlApp.spUtils.getString("ProgressTimeGP_progress");
		if (!TextUtils.isEmpty(ProgressTimeGP_progress)){
			progressText.setText(ProgressTimeGP_progress + "分钟");
			qlApp.ProgressTimeGP = ProgressTimeGP_progress;
		}else {
			progressText.setText(qlApp.ProgressTimeGP + "分钟");
		}
		// Loads the saved server list, then narrows it to the previously picked server when one
		// matches.
		tradeAddrs = qlApp.spUtils.getList("addr_trade_gp");
		tradeAddrs = filterAddrList(tradeAddrs, qlApp.spUtils.getString("select_addr_trade_gp"));
	}

	@Override
	public void findViews() {
		rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
		// Read here before any view setup so initAdapter can decide whether to show the captcha
		// row.
		authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
		titleText = rootView.findViewById(R.id.tv_title);
		backButton = rootView.findViewById(R.id.tv_back);
		brokerNameText = rootView.findViewById(R.id.tv_qs);
		brokerIcon = rootView.findViewById(R.id.iv_qsicon);
		accountInput = rootView.findViewById(R.id.et_user);
		pwdInput = rootView.findViewById(R.id.et_pwd);
		accountTypeText = rootView.findViewById(R.id.tv_type);
		loginButton = rootView.findViewById(R.id.btn_login_trade);
		loginLayout = rootView.findViewById(R.id.layout_logingp_on);
		progressText = rootView.findViewById(R.id.tv_logingp_minute);
		depSpinner = rootView.findViewById(R.id.spinner_yyb);
		TextView depLabel = rootView.findViewById(R.id.tv_yyb);
		depLayout = rootView.findViewById(R.id.rl_yyb_code);
		brokerIconButton = rootView.findViewById(R.id.iv_yyb2);
		accountButton = rootView.findViewById(R.id.iv_user);
		authCodeInput = rootView.findViewById(R.id.et_authCode);
		authCodeImage = rootView.findViewById(R.id.iv_authCode);
		authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
		clearButton = rootView.findViewById(R.id.tv_clear);

		accountCache = PreferenceHelper.getInstance(getActivity());
		// COUNTGP is the highest GP_Account index written so far; saveGpAccount increments it and
		// saveAccountInfo stores it back.
		qlApp.COUNTGP = qlApp.spUtils.getInt("GPACCOUNTVELUE");

		authTypeButton = rootView.findViewById(R.id.bt_check);
		accountInput.addTextChangedListener(accountWatcher);
		bindListeners();
	}

	public void initBrokers() {
		// Broker selection only applies when login/qsdm is exactly 0; a missing key gives -1 and
		// returns at once.
		if (iniFile.getInt("login", "qsdm", -1) != 0) {
			return;
		}
		// A stored brokers_code of 0 means no broker was chosen, so the label asks the user to
		// pick one.
		if (qlApp.spUtils.getInt("brokers_code") != 0) {//上次选过券商
			qlApp.mBrokersInfo = new BrokersInfo();
			qlApp.mBrokersInfo.qsdm = qlApp.spUtils.getInt("brokers_code");
			qlApp.mBrokersInfo.qsName = qlApp.spUtils.getString("brokers_name");
			updateBrokerInfo(qlApp.mBrokersInfo);
		} else {
			brokerNameText.setText("请选择券商");
		}

		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row opens the broker picker only when no broker is set or no trade login is
		// active.
		if (qlApp.mBrokersInfo == null || !qlApp.isTradeLogin) {
			rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	/*========获取券商设置=======*/
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_account:
				//启动选择券商界面
				startActivity(new Intent(context, QLSelectBrokersActivity.class));
				break;
			}
		}
	};

	protected void bindListeners() {
		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		loginLayout.setOnClickListener(this);
		depLayout.setOnClickListener(this);

		brokerIconButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		accountButton.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		authTypeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);

	}

	/**
	 * Returns the department index that saveBusinessCode stored, used to restore the spinner
	 * selection.
	 */
	private int getBusinessCode() {
		return !TextUtils.isEmpty(qlApp.spUtils.getInt("Busines_Code") +"") ? qlApp.spUtils.getInt("Busines_Code") : 0;
	}

	/**
	 * Counts matches of target by searching again one character past each hit; the -2 start is a
	 * sentinel turned into a search from 0. Example: "a|b|c" with "|" finds indexes 1 and 3, then
	 * -1, so it returns 2.
	 */
	private int countOccurrences(String str, String target) {
		int count = 0;
		int index = -2;
		while ((index != -1)) {
			if (index == -2) {
				index = -1;
			}
			index++;
			index = str.indexOf(target, index);
			if (index != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Shows the department spinner only when the trade config flag is "yes", and fills it from
	 * trade_zhongtai entries dep1..depN of the department ini.
	 */
	private void setupBusinessDept() {
		if (null == tradeCfg) {
			tradeCfg = qlApp.getTradeCfg();
		}
		//获取业务部
		String deptSet = tradeCfg.getValue("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(deptSet, "yes")) {
			needDepSelect = 1;
		} else {
			needDepSelect = -1;
		}
		if (needDepSelect == 1) {
			depLayout.setVisibility(View.VISIBLE);
			depIni = qlApp.getTradZtMIniFile();
			int deptCount = depIni.getInt("trade_zhongtai", "DepAccount", 0);
			depNames = new String[deptCount];
			for (int j = 0; j < deptCount; j++) {
				// Keys are 1-based, so array slot j holds the entry dep(j+1).
				String deptKey = "dep" + (j+1);
				String deptStr = depIni.getValue("trade_zhongtai", deptKey, "");
				if (deptStr.length() > 0) {
					String deptName = StringUtils.extractToken(deptStr, 1, ',');
					int deptCode = StringUtils.parseIntAtIndex(deptStr, 3, ',');
					// Stored as "name,code"; onItemSelected splits on the comma to get the code
					// and the adapter shows the name.
					depNames[j] = deptName + "," + deptCode;
				}
			}
			depAdapter = new DepartmentAdapter();
			depSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					// A null slot (empty config line) is selected without changing qlApp.yybCode,
					// which is sent as code_yyb at login.
					selectedDep = depNames[position];
					selectedDepIndex = position;
					if (selectedDep != null) {
						qlApp.yybCode = selectedDep.split(",")[1];
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			depSpinner.setAdapter(depAdapter);
			//设置上次保留的
			depSpinner.setSelection(getBusinessCode());
		} else {
			depLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses safeType from the saved auth_code_gp value, defaulting to the first option, and sets
	 * up the code input to match. Example: a single option with code 0 gives a numeric input, a
	 * visible captcha image and a hidden type button.
	 */
	private void setupAuthCodeMode() {
		if (authTypes.size() > 0) {
			int savedSafeType = qlApp.spUtils.getIntOrDefault("auth_code_gp", -1);
			if (savedSafeType == -1) {
				savedSafeType = authTypes.get(0).code;
			}
			// With a single option its code always wins over any saved value.
			if(authTypes.size() == 1){
				savedSafeType = authTypes.get(0).code;
				if(authTypes.get(0).code == 0){
					// 0 为 验证码
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authTypeButton.setVisibility(View.GONE);
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeInput.setHint("请输入验证码");
				} else {
					// 其它即为 口令 验证码
					authCodeImage.setVisibility(View.GONE);
					authTypeButton.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请口令验证码");
					authCodeInput.setText("");
					authTypeButton.setText(authTypes.get(0).label);
				}
			}else {
				// Labels the button with the saved option; if no option matches, the label stays
				// as it was but safeType still takes the saved code.
				for (int j = 0; j < authTypes.size(); j++) {
					if(authTypes.get(j).code == savedSafeType){
						authTypeButton.setText(authTypes.get(j).label);
						break;
					}
				}
				if(savedSafeType == 0) {
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeImage.setVisibility(View.VISIBLE);
					authTypeButton.setVisibility(View.VISIBLE);
					authCodeInput.setHint("请输入验证码");
				} else {
					authCodeImage.setVisibility(View.GONE);
					authTypeButton.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请输入口令验证码");
					authCodeInput.setText("");
				}
			}
			// Set only when at least one auth option exists; otherwise safeType keeps its earlier
			// value.
			safeType = savedSafeType;
		}
	}

	private void saveBusinessCode() {
		if (needDepSelect == 1) {
			// Saves the spinner position, not the department code, because setSelection in
			// setupBusinessDept restores by position.
			qlApp.spUtils.putInt("Busines_Code", selectedDepIndex);
		}
	}
	/**
	 * Builds an Account from accountName, tradePwd and every holder account number in
	 * gpAccountInfo, and saves it under the next index. Example: COUNTGP 3 saves GP_Account4.
	 */
	private void saveGpAccount(){
		qlApp.COUNTGP++;
		Account tradeAccount = new Account();
		tradeAccount.accName = accountName;
		tradeAccount.accPwd = tradePwd;
		for(AccountInfo.StockHolderInfo info : qlApp.gpAccountInfo.gdzhList){
			String stockName = info.gdzh;
			Shares shares = new Shares();
			shares.shaName = stockName;
			tradeAccount.lst.add(shares);
		}
		AccountStore.saveAccount(tradeAccount, gson, accountCache, "GP_Account" + qlApp.COUNTGP);
	}
	/**
	 * Removes the first saved entry with the same name from GP_Account0..COUNTGP, then adds the
	 * account again, so a repeat login moves it to the newest slot while the counter keeps
	 * growing.
	 */
	private void saveAccountInfo() {
		for (int i = 0; i < qlApp.COUNTGP + 1; i++) {
			Account tradeAccount = AccountStore.loadAccount(gson, accountCache, "GP_Account" + i);
			if (null != tradeAccount && TextUtils.equals(AccountStore.loadAccount(gson, accountCache, "GP_Account" + i).accName,
					accountName)) {
				AccountStore.removeAccount(accountCache, "GP_Account" + i);
				break;
			}
		}
		saveGpAccount();
		// Stores the counter so findViews can restore it next time.
		qlApp.spUtils.putInt("GPACCOUNTVELUE", qlApp.COUNTGP);
	}

	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		// Stored as text in the preference login_time_gp.
		SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String loginTime = sim.format(new Date());
		DebugLog.logDebug("当前时间：" + loginTime);
		qlApp.spUtils.putString("login_time_gp", loginTime + "");
	}

	/**
	 * 展示地址选择框
	 **/
	private void showAddressChooser() {
		// Returns silently when no server list is saved; otherwise it shows the second "|" token
		// of each address and preselects the one that is currently connected.
		final List<String> addrs = qlApp.spUtils.getList("addr_trade_gp");
		String gpAddress = qlApp.mConnectAddress.gpAddress;
		if (addrs==null || addrs.size() < 1) {
			return;
		}
		List<String> aliasString = new ArrayList<>();
		int selectedItem = 0;
		for (int j = 0; j < addrs.size(); j++) {
			final String addrItem = addrs.get(j);
			String displayString = StringUtils.extractToken(addrItem, 2, '|');
			if (TextUtils.equals(addrItem, gpAddress)) {
				displayString += " (当前连接服务器)";
				selectedItem = j;
			}
			aliasString.add(displayString);
		}
		// Cleared again when an item is chosen or the dialog is dismissed.
		addrDialogShown = true;
		//展示地址列表
		SingleChoiceDialog dialog = new SingleChoiceDialog(context);
		dialog.setDialogTitle("选择交易服务器");
		dialog.setData(aliasString, selectedItem, new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(String item, int position) {
				// Passes only the chosen address, so this login tries that one server instead of
				// the whole list.
				List<String> addrList = new ArrayList<>();
				addrList.add(addrs.get(position));
				DebugLog.logInfo("address==选择==>" + addrList.get(0));
				startTradeLogin(addrList);
				addrDialogShown = false;
			}
		});
		dialog.setOnDismissListener(d -> addrDialogShown = false);
		dialog.show();
	}

	// 显示修改口令布局
	private void showChangePwdDialog() {
		// The dialog's confirm action reads the three fields of the inflated view through
		// modfiyPwd.
		final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
		final MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
		dialog.setDialogTitle("修改口令");
		dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
				modfiyPwd(view);
			}
		});
		dialog.show();
	}
	// 修改口令
	public void modfiyPwd(View view){
		// Checks old, new and confirm fields in that order; the first empty or mismatched field
		// shows a toast and stops.
		EditText et_pwd = view.findViewById(R.id.et_pwd);
		EditText et_newPwd = (EditText)view. findViewById(R.id.et_newPwd);
		EditText et_confirmPwd = (EditText)view. findViewById(R.id.et_confirmPwd);
		String password = et_pwd.getText().toString().trim();
		if(TextUtils.isEmpty(password)){
			showToast("请输入原密码");
			return;
		}
		String newPwd = et_newPwd.getText().toString().trim();
		if(TextUtils.isEmpty(newPwd)){
			showToast("请输入新密码");
			return;
		}
		final String confirmPwd = et_confirmPwd.getText().toString().trim();
		if(TextUtils.isEmpty(confirmPwd)){
			showToast("请输入确认密码");
			return;
		}
		if(!(TextUtils.equals(newPwd, confirmPwd))){
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		// Kept before sending so the success reply (arg1 25) can store the new value as
		// CommandPassWord.
		commandPwd = newPwd;
		sendModifyPwd(password, newPwd, 4);
	}

	/**
	 * Saves the account, account list, login time and department, then posts a sticky LoginEvent
	 * so a subscriber that registers later still receives it.
	 */
	private void finishLogin() {
		qlApp.spUtils.putString("account_gp", accountName);
		saveAccountInfo();
		saveLoginTime();
		saveBusinessCode();
		EventBus.getDefault().postSticky(new LoginEvent(2, 3));
		// Closes the whole host activity, not just this fragment.
		getActivity().finish();
	}
	
	/**
	 * Shows the risk-level table page; its single button re-runs checkRiskInfo so the risk prompt
	 * appears again.
	 */
	private void showRiskTable() {
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("dialog_title", "风险等级对照表");
		dialogBundle.putString("data_url", getString(R.string.feng_xian_url));
		// Button spec in "key,label|" form, the same format MutualInfo supplies to checkRiskInfo.
		dialogBundle.putString("dialog_button", "5,确认|");
		final SdxDialogFragment dialog = SdxDialogFragment.newInstance(dialogBundle);
		dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
			@Override
			public void onButtonClick(SdxDialogFragment.DialogButton button) {
				try {
					checkRiskInfo();
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show(getFragmentManager(), "");
	}
	/**
	 * With RiskInfo present, it shows a dialog whose buttons come from MutualInfo and routes the
	 * pressed key; with no RiskInfo it goes straight to dispatchLogin.
	 */
	private void checkRiskInfo() {
		String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {
			Bundle dialogBundle = new Bundle();
			dialogBundle.putString("dialog_content", riskInfo);
			dialogBundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
			final SdxDialogFragment dialog = SdxDialogFragment.newInstance(dialogBundle);
			String forceRiskBj = app.gpAccountInfo.mBasicInfo.ForceRiskBJ;
			dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton button) {
					// A new captcha is drawn before each branch, so a later retry cannot reuse the
					// old code.
					refreshAuthCode();
					dialog.dismiss();

					String mutualBJ = app.gpAccountInfo.mBasicInfo.MutualBJ;

					// Key 0 only reports the answer (when MutualBJ is "1") and does not log in;
					// keys 1 and 2 also continue the login.
					if (TextUtils.equals("0", button.key)) {
						if (TextUtils.equals("1", mutualBJ)) {//传递风险
							sendMutualRisk(button.key);
						}
					} else if (TextUtils.equals("1", button.key) || TextUtils.equals("2", button.key)) {
						if (TextUtils.equals("1", mutualBJ)) {
							sendMutualRisk(button.key);
							dispatchLogin();
						} else {
							dispatchLogin();
						}
					} else if (TextUtils.equals("3", button.key) || TextUtils.equals("4", button.key)) {
						String sUrl = app.gpAccountInfo.mBasicInfo.QQBIniURL;
						if (!TextUtils.isEmpty(sUrl)) {
							// The "http" prefix test already matches "https" addresses; they open
							// in a browser, and any other value opens RiskCheckActivity.
							if (sUrl.toLowerCase().startsWith("http") ||
									sUrl.toLowerCase().startsWith("https")) {
								Intent viewIntent = new Intent();
								viewIntent.setAction("android.intent.action.VIEW");
								Uri content_url = Uri.parse(sUrl);
								viewIntent.setData(content_url);
								startActivity(viewIntent);
							} else {
								try {
									Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
									Bundle bundle = new Bundle();
									bundle.putInt("from_where", 2);
									intent.putExtras(bundle);
									getActivity().startActivity(intent);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else if (TextUtils.equals("99", button.key)) { //风险级别对照表
						showRiskTable();
					} else if (TextUtils.equals("8", button.key)) {
						// Key 8 sends a base query with the stored fund account and password
						// instead of continuing the login.
						TradeBaseBean tradeBaseBean = new TradeBaseBean();
						tradeBaseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
						tradeBaseBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
						qlApp.mTradegpNet.sendBaseQuery(tradeBaseBean);
					}
				}
			});
			dialog.show(getFragmentManager(), "riskInfo");
		} else {
			dispatchLogin();
		}
	}
	private void dispatchLogin() {
		// loginType "1" forces a password change first; completion then comes from the reply with
		// arg1 25.
		if ("1".equals(qlApp.gpAccountInfo.mBasicInfo.loginType)) {//改密码业务
			showChangePwdDialog();
		} else {
			qlApp.isGpLogin = true;
			finishLogin();
		}
	}
	/**
	 * 图形验证码校验
	 *
	 */
	private boolean validateAuthCode() {
		// Passes when the method is not captcha (safeType not 0) or the captcha is off, so only
		// mode 1 with type 0 is checked.
		if (safeType != 0) return true;
		String authcode = authCodeInput.getText().toString().trim();
		if (authCodeMode != 1) return true;
		if (authcode.length() < 1) {
			showMessageDialog("请输入验证码!");
			return false;
		} else if (!captchaCode.equals(authcode)) {
			showMessageDialog("验证码不正确!");
			refreshAuthCode();
			return false;
		}
		return true;
	}

	private void refreshAuthCode() {
		// Makes a 4-character code and draws it as the image background.
		captchaCode = codeGenerator.generateCode(4);

		authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(captchaCode));

		codeGenerator.createCaptchaImage(captchaCode).getBitmap().recycle();
		// Clears old input so the user must type the new code.
		authCodeInput.setText("");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == getActivity().RESULT_CANCELED) {
			getActivity().finish();
		}else if (resultCode == 577){
			// Stores the full account number and shows the masked form, like the preference path
			// in initAdapter.
			accountNo = data.getStringExtra("account_gp_zjzh");
			accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

			case R.id.btn_login_trade://登录股转交易网
				// Checks run in order: network, account, password, captcha; the first failure
				// stops the login.
				String inputAccount = accountInput.getText().toString().trim();
				tradePwd = pwdInput.getText().toString().trim();

				if (!DeviceInfoUtil.isNetworkAvailable(context)) {
					showMessageDialog("请检查网络是否连接!");
					return;
				}
				if (TextUtils.isEmpty(inputAccount)) {
					showToast("输入账户不能为空！");
					return;
				}
				accountName = StringUtils.fallbackIfMasked(inputAccount,accountNo);
				if (TextUtils.isEmpty(tradePwd)) {
					showToast("输入密码不能为空！");
					return;
				}
				if (!validateAuthCode()) {
					return;
				}
				// Device identifiers are read only with phone-state permission; without it,
				// request 122 resumes the login in onRequestPermissionsResult.
				int permission = ContextCompat.checkSelfPermission(getActivity(),
						Manifest.permission.READ_PHONE_STATE);
				if (permission != PackageManager.PERMISSION_GRANTED) {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
					// 未授权
					requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 122);
				} else {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
					// 已开启权限
					qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
					qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
					qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
					qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
					startTradeLogin(tradeAddrs);
				}
				break;
			case R.id.layout_logingp_on:
				// The chosen minutes are shown, saved to ProgressTimeGP_progress and copied to the
				// app, where initAdapter reads them back.
				popupWindow = new LoginProgressPopup(getActivity(),1);
				popupWindow.setAnimationStyle(R.style.PopupAnimation);
				if(popupWindow.isShowing()){
					popupWindow.dismiss();
				}else{
					popupWindow.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
					popupWindow.isShowing();
					popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
						@Override
						public void onLogin(String progress) {
							progressText.setText(progress + "分钟");
							qlApp.spUtils.putString("ProgressTimeGP_progress", progress);
							qlApp.ProgressTimeGP = progress;

						}
					});
				}

				break;
			case R.id.iv_yyb2://业务部点击事件
				// Opens the department spinner from its icon.
				depSpinner.performClick();
				break;
			case R.id.iv_user:
				Intent intent1 = new Intent(getActivity(), AccountManageActivity.class);
				intent1.putExtra("from_which_page_account", 14);
				// Request code 1 returns through onActivityResult, and result 577 fills the
				// account field.
				startActivityForResult(intent1, 1);
				break;
			case R.id.iv_authCode:
				refreshAuthCode();
				break;
			case R.id.iv_accType:
				// The chooser opens only when there is more than one option to choose from.
				if (accountTypes.size() <= 1) return;
				showAccountTypeDialog(accountTypes);
				break;
			case R.id.bt_check:
				if (authTypes.size() <= 1) return;
				showAuthTypeDialog(authTypes);
				break;
			case R.id.tv_clear:
				accountInput.setText("");
				break;
		}
	}
	/**
	 * Feeds depNames to the spinner, showing only the part before the comma; a null entry shows as
	 * an empty row.
	 */
	private class DepartmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows when depNames is not built, such as when the department flag is off.
			return null == depNames ? 0 : depNames.length;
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
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holdView = null;
			if (null == view) {
				view = LayoutInflater.from(context).inflate(R.layout.ql_spinner_yyb_item, viewGroup, false);
				holdView = new ViewHolder();
				holdView.textView = view.findViewById(R.id.tv_text);
				view.setTag(holdView);
			} else {
				holdView = (ViewHolder) view.getTag();
			}
			// A null entry becomes "", whose split gives one empty element, so array[0] always
			// exists.
			String[] array = (depNames[i] == null ? "" : depNames[i]).split(",");
			holdView.textView.setText("" + array[0]);
			return view;
		}

		public final class ViewHolder {
			public TextView textView;
		}
	}

	/*======修改交易密码===*/
	private void sendModifyPwd(String oldPwd, String newPwd, int type) {
		// Attaches the handler so the reply reaches handleResultMessage, and sends the logged-in
		// fund account and password along with the old and new values.
		qlApp.mTradegpNet.setHandler(handler);
		ModfiyPwdBean in1 = new ModfiyPwdBean();
		in1.zjzh = qlApp.gpAccountInfo.mBasicInfo.ZJZH;
		in1.tradePwd = qlApp.gpAccountInfo.mBasicInfo.PassWord;

		in1.pwd = oldPwd;
		in1.newPwd = newPwd;
		in1.pwdType = type;

		qlApp.mTradegpNet.changePassword(in1);
	}

	private void updateBrokerInfo(BrokersInfo info) {
		// Also stores the broker in qlApp, where initBrokers and the broker-row check read it.
		brokerNameText.setText(info.qsName);
		qlApp.mBrokersInfo = info;
		String iconName = "appicon_" + info.qsdm;
		// Looks up a mipmap named appicon_ plus qsdm; getIdentifier returns 0 when it is missing,
		// so the default icon is used.
		int imgId = getResources().getIdentifier(iconName, "mipmap", context.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);
		List<String> listAddrString = new ArrayList<>();
		HashSet<String> addrHash = new HashSet<>();
		// Collects server addresses that contain the broker name and not "期权", first from the
		// saved addr_list and then from the bundled brokers.cfg asset.
		String addrListString = qlApp.spUtils.getString("addr_list");
		if (!TextUtils.isEmpty(addrListString)) {
			DebugLog.logInfo(TAG, "serverAddrList=" + addrListString);
			// The loop bound is the "|" count; reading stops early at the first missing addrN key.
			int memberCount = countOccurrences(addrListString, "|");
			for (int j = 1; j <= memberCount; j++) {
				String server = StringUtils.extractField(addrListString, "addr" + j, '=', ',');
				if (TextUtils.isEmpty(server)) {
					break;
				} else if (server.contains(info.qsName) && !server.contains("期权")) {
					DebugLog.logInfo(TAG, "serveraddr:" + server);
					addrHash.add(server);
				}
			}
		}
		IniFile ini = new IniFile();
		ini.parse(ini.readAsset(context, "brokers.cfg"));
		String addrList = ini.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addrList);
		int count = countOccurrences(addrList, "|");
		for (int i = 1; i <= count; i++) {
			String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(addr)) {
				break;
			} else if (addr.contains(info.qsName) && !addr.contains("期权")) {
				DebugLog.logInfo(TAG, "localaddr:" + addr);
				addrHash.add(addr);
			}
		}
		// The HashSet drops duplicates across both sources, but its iteration order is
		// unspecified, so the list order can differ from the config.
		listAddrString.addAll(addrHash);
		for (String addr : listAddrString) {
			DebugLog.logInfo(TAG, "Final addr--->" + addr);
		}
		// Saved before filtering so the server chooser always offers every address for this
		// broker.
		qlApp.spUtils.putList(listAddrString,"addr_trade_gp");
		tradeAddrs = filterAddrList(listAddrString, qlApp.spUtils.getString("select_addr_trade_gp"));

		DebugLog.logInfo(TAG, "读取配置文件:" + "trade_server" + info.qsdm + ".ini");
		// Reloads the config for the new broker and rereads tradeCfg, so loadAccountTypes parses
		// the new file and not the cached old one.
		qlApp.resetConfigurationFile();
		tradeCfg = qlApp.getTradeCfg();
		loadAccountTypes();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent info) {//修改券商事件
		final BrokersInfo event = info.getBrokers();
		if (null == event) { return; }
		updateBrokerInfo(event);
		qlApp.spUtils.putInt("brokers_code", event.qsdm);
		qlApp.spUtils.putString("brokers_name", event.qsName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Both outcomes start the login; a denial sends placeholder identifiers and empty SIM
		// values instead.
		switch (requestCode) {
			case 122:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 同意权限
					qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
					qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
					qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
					qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
					startTradeLogin(tradeAddrs);

				} else {
					// 拒绝权限
					qlApp.IMEI = "NoPermissionGetIMEI";
					qlApp.IMSI = "NoPermissionGetIMSI";
					qlApp.ICCID = "";
					qlApp.LINENUMBER = "";
					startTradeLogin(tradeAddrs);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the trade connection from addrs; a null connection means no address was usable, so
	 * loading stops. Otherwise the reply arrives through handler.
	 */
	private void startTradeLogin(List<String> addrs) {
		addrDialogShown = false;
		showLoading("登录中，请稍侯...");
		qlApp.initGpTradeNet(addrs);
		if (null == qlApp.mTradegpNet) {
			showToast("无股票交易连接地址");
			dismissLoading();
			return;
		}
		qlApp.mTradegpNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接：" + qlApp.mTradegpNet.checkWorker());
		// checkWorker decides between a connect with a fixed version string and
		// connectWithVersion.
		if (qlApp.mTradegpNet.checkWorker()) {
			qlApp.mTradegpNet.connectTrade("20090514.01");
		} else {
			qlApp.mTradegpNet.connectWithVersion();
		}
	}

	/**
	 * Confirm (key 0) sends base info and continues the login; cancel (key 1) only closes the
	 * dialog.
	 */
	private void showEvaluationDialog(String tips) {
		Bundle dialogBundle = new Bundle();
		dialogBundle.putString("dialog_title", "动态测评");
		dialogBundle.putString("dialog_content", tips);
		dialogBundle.putString("dialog_button", "0,确认|1,取消");
		final SdxDialogFragment dialog = SdxDialogFragment.newInstance(dialogBundle);
		dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
			@Override
			public void onButtonClick(SdxDialogFragment.DialogButton button) {
				try {
					if (TextUtils.equals("0", button.key)) {
						TradeBaseBean tradeBaseBean = new TradeBaseBean();
						tradeBaseBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
						tradeBaseBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
						app.mTradegpNet.sendBaseInfo(tradeBaseBean);
						dispatchLogin();
					}
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		dialog.show(getFragmentManager(), "");
	}
	private void sendMutualRisk(String mutualRiskResult) {
		// Sends the risk answer with the stored fund account and password; the reply comes to
		// handleResultMessage.
		app.mTradegpNet.setHandler(handler);
		SdxInfo in1 = new SdxInfo();

		in1.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		in1.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		in1.mutualValue = mutualRiskResult;
		app.mTradegpNet.querySdxG(in1);
	}
	@Override
	public void handleResultMessage(Message msg) {
		if (msg.what == 205) {
			dismissLoading();
			// The network check decides between an error dialog (which lets the user pick another
			// server) and a plain toast.
			if (DeviceInfoUtil.isNetworkAvailable(context)) {
				showErrorDialog("连接交易服务器失败!");
			} else {
				Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
			}
			refreshAuthCode();
			return;
		}

		if(msg.what == 107){
			// Clears the logged-in flag so a later attempt starts from a logged-out state.
			this.app.isGpLogin = false;
			dismissLoading();
			if (msg.arg1 == 1) {
				showErrorDialog("连接交易服务器失败!");
			} else if (msg.obj instanceof String) {
				showToast((String)msg.obj);
			}
			refreshAuthCode();
		}else if(msg.what == 100){
			// This pair means the connection is up, so the login request is sent with the field
			// values read again at this moment.
			if(msg.arg2 == 146 && msg.arg1 == 0){
				tradePwd = pwdInput.getText().toString().trim();
				commandPwd = authCodeInput.getText().toString().trim();
				doLogin(accountName, tradePwd, accountType);
			}else{
				int type = msg.arg1;
				// arg1 1 is a successful login: the credentials and chosen types are copied into
				// mBasicInfo, which later risk and password requests read.
				if (type == 1) {
					dismissLoading();
					qlApp.gpAccountInfo.mBasicInfo.safeType = safeType;
					qlApp.gpAccountInfo.mBasicInfo.accountType = accountType;
					// 交易密码
					qlApp.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
					// 认证口令
					qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					// With gpSdxEnable, the account hint is shown first (if any), then the risk
					// check; otherwise login completes at once.
					if(app.gpSdxEnable){
						String mutualInfo = app.gpAccountInfo.mBasicInfo.AccountHint;
						if (!TextUtils.isEmpty(mutualInfo)) {
							Bundle dialogBundle = new Bundle();
							dialogBundle.putString("dialog_content", mutualInfo);
							dialogBundle.putString("dialog_button", getString(R.string.ql_ok));
							final SdxDialogFragment dialog = SdxDialogFragment.newInstance(dialogBundle);
							dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
								@Override
								public void onButtonClick(SdxDialogFragment.DialogButton button) {
									dialog.dismiss();
									checkRiskInfo();
								}
							});
							dialog.show(getFragmentManager(),"accounthint");
						} else {
							checkRiskInfo();
						}
					}else{
						dispatchLogin();
					}
				}else if(type == 25//修改口令成功
						){
					// The new token is stored and the login completes, since the password-change
					// step was the last gate in dispatchLogin.
					showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;

					this.qlApp.isGpLogin = true;
					finishLogin();
					saveLoginTime();
					saveBusinessCode();
					getActivity().finish();
				}else if (msg.arg2 == 18 && type == 0 && msg.obj instanceof RecordSet) {
					showEvaluationDialog(app.gpAccountInfo.mBasicInfo.Compwdforcmodiflag);
				}
			}

		} else if (msg.what == 102) {
			if (msg.obj instanceof String) {
				String errorMsg = (String) msg.obj;
				// For qsdm 34, a device-binding error retries once with safeType 1; the safeType
				// != 1 test stops it from retrying again.
				if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
						&& errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
					DebugLog.logDebug("您的账户已做过机器绑定");
					safeType = 1;
					doLogin(accountName, tradePwd, accountType);
					return;
				}
				dismissLoading();
				if (errorMsg.contains("连接交易服务器失败")) {
					showErrorDialog("连接交易服务器失败!");
					return;
				}
				// No second message dialog is shown while the error dialog is still visible.
				if (errorDialog == null || !errorDialog.isShowing()) {
					showMessageDialog((String) msg.obj);
				}
			}
			refreshAuthCode();
		}
	}

	/**
	 * Preselects the option matching safeType; the choice is saved to auth_code_gp, which
	 * setupAuthCodeMode reads on the next load.
	 */
	private void showAuthTypeDialog(final SparseArray<OptionItem> authTypes) {
		String[] items = new String[authTypes.size()];
		int selectedItem = 0;
		for (int i = 0; i < authTypes.size(); i++) {
			if (authTypes.get(i).code == safeType) selectedItem = i;
			items[i] = authTypes.get(i).label;
		}

		MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
		dialog.showListWithSelection(items, selectedItem, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
				qlApp.spUtils.putInt("auth_code_gp", authTypes.get(position).code);
				safeType = authTypes.get(position).code;
				if(authTypes.get(position).code == 0) {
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
				authTypeButton.setText(item);
			}
		});
		dialog.show();
	}

	/**
	 * Preselects the current accountType; the choice is saved to account_type_gp, and code 7
	 * switches the label to the customer-number form.
	 */
	private void showAccountTypeDialog(final SparseArray<OptionItem> accountTypes) {
		String[] items = new String[accountTypes.size()];
		int selectedItem = 0;
		for (int i = 0; i < accountTypes.size(); i++) {
			if (accountTypes.get(i).code == accountType) selectedItem = i;
			items[i] = accountTypes.get(i).label;
		}

		MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
		dialog.showListWithSelection(items, selectedItem, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
				qlApp.spUtils.putInt("account_type_gp", accountTypes.get(position).code);
				accountType = accountTypes.get(position).code;
				if(accountTypes.get(position).code == 7)
					accountTypeText.setText("账户类型(客户号)");
				else
					accountTypeText.setText("账户类型(资金账号)");
			}
		});
		dialog.show();
	}

	/**
	 * Runs the IP lookup and the login request inside a CallbackUtil callback.
	 */
	public void doLogin(final String account, final String pwd, final int type) {
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				String ip = DeviceInfoUtil.getIpAddress();
				sendLoginRequest(account, pwd, type, ip);
			}
		});

	}

	private void sendLoginRequest(String account, String trdpwd, int type, String ip) {
		// Sets the handler first so the login reply reaches handleResultMessage.
		qlApp.mTradegpNet.setHandler(handler);
		TradeLoginBean bean = new TradeLoginBean();
		bean.type = type;
		bean.att = 0;
		bean.market = 0;
		bean.account = account;
		bean.tradePwd = trdpwd;
		bean.phone = qlApp.spUtils.getString("phone");
		bean.ip = ip;
		bean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
		bean.imei = qlApp.IMEI;
		bean.imsi = qlApp.IMSI;
		bean.iccid = qlApp.ICCID;
		bean.lineNumber = qlApp.LINENUMBER;
		bean.version = "V5.4.0.63(20210309)";
		bean.code_yyb = qlApp.yybCode;
		bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;//手机型号,Android系统版本号
		// Only safeType 4 sends the typed code as safePwd; every other type sends an empty one.
		if (safeType == 4) {
			bean.safeType = safeType;
			bean.safePwd = authCodeInput.getText().toString().trim();
		} else {
			bean.safeType = safeType;
			bean.safePwd = "";
		}
		bean.fileVersion = qlApp.fileVersion;
		qlApp.mTradegpNet.login(bean);
		//保存登录信息
		Gson gson = new Gson();
		String GpLoginInfo = gson.toJson(bean);
		qlApp.spUtils.putString("gplogin_info", GpLoginInfo);
	}

	/**
	 * Returns a one-item list with the first address containing selectedAddr; an empty selection
	 * or no match returns addrs unchanged. Example: ["srvA|x", "srvB|y"] with "srvB" gives
	 * ["srvB|y"].
	 */
	private List<String> filterAddrList(List<String> addrs, String selectedAddr) {
		List<String> tmpAddrs = new ArrayList<String>();
		if (!TextUtils.isEmpty(selectedAddr)) {
			for (String addr : addrs) {
				if(addr.contains(selectedAddr)){
					tmpAddrs.add(addr);
					break;
				}
			}
		}
		if (tmpAddrs.size() == 0) {
			return addrs;
		} else {
			return tmpAddrs;
		}
	}
	/**
	 * Parses the "|"-separated account and auth type entries from the trade config, restores the
	 * saved account type, then runs setupAuthCodeMode and setupBusinessDept so both see the new
	 * lists.
	 */
	private void loadAccountTypes() {
		if (null == tradeCfg) {
			tradeCfg = qlApp.getTradeCfg();
		}
		String accountTypeString = tradeCfg.getValue("login", "账号类型", "");
		String authTypeString = tradeCfg.getValue("login", "安全方式", "");
		// The config version is kept in the app and sent as fileVersion in the login request.
		qlApp.fileVersion = tradeCfg.getValue("base", "ver", "");//读取配置文件版本

		// split on an empty string still gives one empty element, so accountTypes always has an
		// entry 0 for the default below.
		String[] accountTypes_temp = accountTypeString.split("\\|");
		accountTypes.clear();
		if (accountTypes_temp.length > 0) {
			for (int i = 0; i < accountTypes_temp.length; i++) {
				OptionItem accountType = new OptionItem();
				accountType.label = StringUtils.extractToken(accountTypes_temp[i], 1, ',');
				// For account types the code is token 2; auth types below take their code from
				// token 3.
				accountType.code = StringUtils.parseIntAtIndex(accountTypes_temp[i], 2, ',');
				int readOnly = StringUtils.parseIntAtIndex(accountTypes_temp[i], 3, ',');
				accountTypes.put(i, accountType);
			}
		}

		int savedCode = qlApp.spUtils.getIntOrDefault("account_type_gp", -1);
		if (savedCode == -1) {
			// With nothing saved, the first configured account type becomes the default.
			savedCode = accountTypes.get(0).code;
		}
		if(savedCode == 7)
			accountTypeText.setText("账户类型(客户号)");
		else
			accountTypeText.setText("账户类型(资金账号)");
		accountType = savedCode;

		String[] authTypes_temp = authTypeString.split("\\|");
		authTypes.clear();
		if (accountTypes_temp.length > 0) {
			for (int i = 0; i < authTypes_temp.length; i++) {
				OptionItem authType = new OptionItem();
				authType.label = StringUtils.extractToken(authTypes_temp[i], 1, ',');
				authType.code = StringUtils.parseIntAtIndex(authTypes_temp[i], 3, ',');
				int readOnly = StringUtils.parseIntAtIndex(authTypes_temp[i], 2, ',');
				authTypes.put(i, authType);
			}
		}

		setupAuthCodeMode();
		setupBusinessDept();
	}
	/**
	 * One parsed option: the label shown in dialogs and the numeric code sent or stored.
	 */
	private class OptionItem {
		public String label = "";
		public int code;
	}
	private void showErrorDialog(String text) {
		//考虑有提示框显示时，不再加载另一个提示框
		if (addrDialogShown) {return;}
		try {
			// Any visible error dialog is closed and replaced, so only one is shown.
			if (null != errorDialog && errorDialog.isShowing()) {
				errorDialog.cancel();
				errorDialog.dismiss();
				errorDialog = null;
			}

			errorDialog = new DialogUtils(context,"提示",text,null,true);
			errorDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					errorDialog.dismiss();
				}
				@Override
				public void onClickOk() {
					// OK opens the server chooser so the user can retry the login on another
					// address.
					showAddressChooser();
					errorDialog.dismiss();
				}
			});
			errorDialog.show();
		} catch (Exception e) {
			DebugLog.logDebug(TAG+"--->DialogShow:"+e.toString());
		}
	}
}
