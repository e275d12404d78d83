/*
 * Drives the options-trading login screen from broker and server selection through credential
 * checks, connection, post-login risk prompts and routing to the next screen. Tapping login
 * validates the inputs, gathers device identifiers and calls connectTrade. After that, every
 * server reply comes back through onMessage, which sends the login request, handles the result,
 * and runs the optional risk-exam chain, where each reply triggers the next request. The shared
 * mTradeqqNet connection gets this activity's handler before each request, so replies always land
 * here. fromPage, read from the launching intent, decides what happens after a successful login
 * and which result is returned.
 */
package com.sellalia.ui.lianchu.login;

import android.Manifest;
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
import com.sellalia.login.RiskCheckData;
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

import trade.protocol.RecordSet;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The view setup, reading of config and preferences, and click wiring are split across the
 * initParams, initData, initListener and initOther hooks of BaseActivity.
 */
public class LianChuLoginForQQActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = LianChuLoginForQQActivity.class.getSimpleName();

	private TextView tv_title; //标题
	private TextView tv_back; //返回
	private TextView tv_qs; //券商
	private EditText et_user; //用户名
	private EditText et_pwd; //密码
	private TextView tv_type; //账号类型
	private Button btn_login; //登录
	private ImageView iv_qsicon; //券商图标
	private LinearLayout layout_loginqq_on;
	private TextView tv_loginqq_minute; //快速登录选择时间
	private ImageView iv_user;
	private EditText et_authCode;
	private ImageView iv_authCode;
	private RelativeLayout rl_login_authcode;
	private TextView tv_clear;
	/**
	 * Holds the saved account slots named "QQ_Account" + index, which are read and written through
	 * AccountStore.
	 */
	public PreferenceHelper accountStore;

	/**
	 * Page code from the "from_which_page" extra. -1 means none was given, and then neither
	 * setCancelResult nor startTradeSession sets a result or opens a screen.
	 */
	private int fromPage = -1;
	private String account;
	/**
	 * The unmasked account number. et_user only shows the masked form from StringUtils.maskMiddle,
	 * so this keeps the real value for the login click.
	 */
	private String accountNumber;
	private String password;
	/**
	 * The last generated captcha text. It is set only by refreshAuthCode and compared in
	 * checkAuthCode.
	 */
	private String captchaCode;
	/**
	 * From ini LoginAuthCode/authcode, defaulting to 0. Only the value 1 shows the captcha row and
	 * enforces the captcha check.
	 */
	private int authCodeMode = -1;
	/**
	 * Code of the chosen security method from the trade config. 0 means the image captcha, 4 sends
	 * the typed code as safePwd, and the other codes leave safePwd empty.
	 */
	private int authType;
	private String commandPwd;
	private DialogUtils dialogUtils;
	private LoginProgressPopup timePopup;
	/**
	 * True while the server picker is open. It keeps showErrorDialog from stacking an error dialog
	 * over the picker.
	 */
	private boolean addressDialogShowing;
	public Gson gson = new Gson();
	private IniFile tradeCfg = null;
	/**
	 * The trade addresses handed to connectTrade. filterAddresses reduces them to the saved server
	 * when that server is found.
	 */
	private List<String> addressList;
	private Button bt_check;
	private int accounttype;
	/**
	 * One-character protocol index taken from QQBIniURL. It is reused by all three risk-exam
	 * requests and passed on to RiskCheckActivity.
	 */
	private String protocolIndex;
	private CaptchaGenerator captchaHelper = new CaptchaGenerator();
	/**
	 * Both option arrays are keyed 0..n-1 in config order, so get(i) inside a loop up to size()
	 * returns the i-th entry.
	 */
	private SparseArray<OptionItem> accounttypes = new SparseArray<>();
	private SparseArray<OptionItem> authTypes = new SparseArray<>();
	private List<RiskCheckData> riskQuestions = new ArrayList<>();
	protected QlMobileApp mobileApp;

	/**
	 * Only callers with fromPage 2 or 9 receive RESULT_CANCELED. Every other page gets no explicit
	 * result.
	 */
	private void setCancelResult() {
		if (fromPage == 2) {
			setResult(Activity.RESULT_CANCELED);
		} else if (fromPage == 9) {
			setResult(Activity.RESULT_CANCELED);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and recordings of this window whenever the config turns
		// screenshots off on password screens.
		if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent brokersEvent) {
		final BrokersInfo brokersInfo = brokersEvent.getBrokers();
		if (brokersInfo == null) {
			return;
		}
		applyBrokers(brokersInfo);
		app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
		app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
	}

	private void startTradeSession() {
		// The plain account is saved here and later read back by initListener as the default
		// account.
		app.spUtils.putEncryptedString("account_qq", account);
		// Saves the account before the heartbeat starts and before any routing happens.
		saveAccountRecord();
		// Starts the heartbeat on a new thread, so this call does not block the UI thread.
		new Thread(new Runnable() {
			public void run() {
				app.mTradeqqNet.startHeartbeat();
			}
		}).start();
		// Routes by fromPage. Some pages get a result code (RESULT_OK, 986 or 985), some open the
		// next screen, and 19 and 10 forward the original intent with all its extras. The caller,
		// completeLogin or the 25 reply, finishes this activity afterwards.
		if (fromPage == 2) {
			setResult(Activity.RESULT_OK);
		} else if (fromPage == 3) {
			finish();
		} else if (fromPage == 7) {
			startActivity(new Intent(this, QueryHistoryOrderActivity.class));
		} else if (fromPage == 5) {
			startActivity(new Intent(this, LockUnlockActivity.class));
		} else if (fromPage == 8) {
			startActivity(new Intent(this, ExerciseActivity.class));
		} else if (fromPage == 6) {
			startActivity(new Intent(this, BankTransferActivity.class));
		} else if (fromPage == 9) {
			setResult(Activity.RESULT_OK);
		} else if (fromPage == 12) {
			setResult(986);
		} else if (fromPage == 13) {
			Intent intent = new Intent(this, TradeActivity.class);
			intent.putExtra("trade_index", 0);
			startActivity(intent);
		} else if (fromPage == 15) {
			setResult(985);
		} else if (fromPage == 19) {
			Intent intent = getIntent();
			intent.setClass(this, QLPolicySelectActivity.class);
			startActivity(intent);
		} else if (fromPage == 10) {
			Intent intent = getIntent();
			intent.setClass(this, RiseFallActivity.class);
			startActivity(intent);
		}
	}

	private void showRiskDialog() {
		// With no RiskInfo text, the login completes at once.
		final String info = mobileApp.qqAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(info)) {
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", info);
			bundle.putString("dialog_button", mobileApp.qqAccountInfo.mBasicInfo.MutualInfo);
			final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
			final String forceRiskBj = mobileApp.qqAccountInfo.mBasicInfo.ForceRiskBJ;
			dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
					dialog.dismiss();
					// ForceRiskBJ empty or "0": button key "0" closes the dialog and leaves the
					// user on the login screen, and any other key completes the login.
					if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
						//1.不强制查看风险说明
						//2.默认点击取消
						if ("0".equals(dialogButton.key)) {
							return;
						}
						completeLogin();
					}
					// ForceRiskBJ "1": key "0" cancels, keys "1" and "2" complete the login, and
					// keys "3" and "4" start the risk exam.
					if ("1".equals(forceRiskBj)) {
						if ("0".equals(dialogButton.key)) {
							return;
						} else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
							completeLogin();
						} else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {//考试
							//进入考试
							String qqBIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(qqBIniUrl)) {
								// An http(s) QQBIniURL opens in a browser and the login does not
								// complete here.
								if (qqBIniUrl.toLowerCase().startsWith("http") || qqBIniUrl.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(qqBIniUrl);
									intent.setData(content_url);
									LianChuLoginForQQActivity.this.startActivity(intent);
								} else {
									// A non-URL value is split on commas, and the first character
									// of its second field becomes the index. For example "x,3abc"
									// gives "3", which starts the question request.
									protocolIndex = qqBIniUrl.split(",")[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									requestRiskQuestions(protocolIndex);
								}
							}
						}
					}
					String mutualBj = mobileApp.qqAccountInfo.mBasicInfo.MutualBJ;
					// ForceRiskBJ "2" works like "1", but when MutualBJ is "1" the pressed key is
					// also sent to the server, including key "0", which does not complete the
					// login.
					if ("2".equals(forceRiskBj)) {
						if ("0".equals(dialogButton.key)) {
							if ("1".equals(mutualBj)) {
								sendMutualValue(dialogButton.key);
							}
						} else if ("1".equals(dialogButton.key) || "2".equals(dialogButton.key)) {
							if ("1".equals(mutualBj)) {
								sendMutualValue(dialogButton.key);
								completeLogin();
							} else {
								completeLogin();
							}
						} else if ("3".equals(dialogButton.key) || "4".equals(dialogButton.key)) {//考试
							//进入考试
							String qqBIniUrl = mobileApp.qqAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(qqBIniUrl)) {
								if (qqBIniUrl.toLowerCase().startsWith("http") || qqBIniUrl.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(qqBIniUrl);
									intent.setData(content_url);
									LianChuLoginForQQActivity.this.startActivity(intent);
								} else {
									protocolIndex = qqBIniUrl.split(",")[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									requestRiskQuestions(protocolIndex);
								}
							}
						}
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "riskInfo");
		} else {
			completeLogin();
		}
	}

	private boolean checkAuthCode() {
		// The captcha is checked only for security type 0 with the captcha switch on. Every other
		// combination passes.
		if (authType != 0) {
			return true;
		}
		String authCodeText = et_authCode.getText().toString().trim();
		if (authCodeMode != 1) {
			return true;
		}
		if (authCodeText.length() < 1) {
			showToast("请输入验证码!");
			return false;
		}
		// The comparison is exact and case-sensitive. A wrong entry also replaces the captcha, so
		// the user must read the new image.
		if (!captchaCode.equals(authCodeText)) {
			showToast("验证码不正确!");
			refreshAuthCode();
			return false;
		}
		return true;
	}

	private void refreshAuthCode() {
		// Each call makes a new 4-character code and image.
		captchaCode = captchaHelper.generateCode(4);
		iv_authCode.setBackgroundDrawable(captchaHelper.createCaptchaImage(captchaCode));
		captchaHelper.createCaptchaImage(captchaCode).getBitmap().recycle();
		// Debug builds fill in the code for captcha mode. Release builds clear the field whatever
		// the auth type, so a typed command code is wiped too.
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (authType == 0) {
				et_authCode.setText(captchaCode);
			}
		} else {
			et_authCode.setText("");
		}
	}

	private void completeLogin() {
		// loginType "1" requires a new command password first. The session then starts only after
		// the change succeeds, in the 25 reply of onMessage.
		if ("1".equals(mobileApp.qqAccountInfo.mBasicInfo.loginType)) {
			showChangePwdDialog();
		} else {
			// isTradeLogin is set before the session starts, and the activity closes after the
			// login time is saved.
			mobileApp.isTradeLogin = true;
			startTradeSession();
			saveLoginTime();
			finish();
		}
	}

	private void loadTradeConfig() {
		// The config is loaded lazily once. applyBrokers replaces it after resetting the
		// configuration file.
		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}
		String acctTypeStr = tradeCfg.getValue("login", "账号类型", "");
		String safeTypeStr = tradeCfg.getValue("login", "安全方式", "");
		app.fileVersion = tradeCfg.getValue("base", "ver", "");
		DebugLog.logInfo(TAG, "账号类型:" + acctTypeStr);
		DebugLog.logInfo(TAG, "安全方式:" + safeTypeStr);

		// Account types are '|'-separated entries of comma fields. Field 1 is the label and field
		// 2 the code, as StringUtils counts them.
		String[] temp = acctTypeStr.split("\\|");
		authTypes.clear();
		int defaultAccountType;
		accounttypes.clear();
		if (temp.length > 0) {
			for (int i = 0; i < temp.length; i++) {
				OptionItem item = new OptionItem();
				item.label = StringUtils.extractToken(temp[i], 1, ',');
				item.code = StringUtils.parseIntAtIndex(temp[i], 2, ',');
				int isDefault = StringUtils.parseIntAtIndex(temp[i], 3, ',');
				accounttypes.put(i, item);
			}
		}
		// A type saved by the account-type picker wins. Otherwise the first config entry's code is
		// used.
		defaultAccountType = app.spUtils.getIntWithDefault("account_type_qq", -1);
		if (defaultAccountType == -1) {
			defaultAccountType = accounttypes.get(0).code;
		}
		// Code 7 labels the account field as a customer number, and every other code labels it as
		// a fund account.
		if (defaultAccountType == 7) {
			tv_type.setText("账户类型(客户号)");
		} else {
			tv_type.setText("账户类型(资金账号)");
		}
		accounttype = defaultAccountType;

		// Security entries use field 1 as the label and field 3 as the code. This differs from the
		// account-type layout.
		String[] temp2 = safeTypeStr.split("\\|");
		if (temp.length > 0) {
			for (int i = 0; i < temp2.length; i++) {
				OptionItem item = new OptionItem();
				item.label = StringUtils.extractToken(temp2[i], 1, ',');
				item.code = StringUtils.parseIntAtIndex(temp2[i], 3, ',');
				int isDefault = StringUtils.parseIntAtIndex(temp2[i], 2, ',');
				authTypes.put(i, item);
			}
		}
		refreshAuthUi();
	}

	private void saveAccountRecord() {
		// Scans slots 0..COUNTQQ and removes the first slot whose name matches this account, so
		// saveNewAccount re-adds it as the newest slot. Example: with COUNTQQ 2 and the account in
		// slot 1, slot 1 is removed, the account is saved as QQ_Account3, and 3 is stored as the
		// count.
		for (int i = 0; i < app.COUNTQQ + 1; i++) {
			if (AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i) != null && TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "QQ_Account" + i).accName, account)) {
				AccountStore.removeAccount(accountStore, "QQ_Account" + i);
				break;
			}
		}
		saveNewAccount();
		app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
	}

	private void refreshAuthUi() {
		// With no security types configured, authType and the input field are left unchanged.
		if (authTypes.size() > 0) {
			// A type saved by the security picker wins. Otherwise the first entry's code is used.
			int defaultSafeType = app.spUtils.getIntWithDefault("auth_code_qq", -1);
			if (defaultSafeType == -1) {
				defaultSafeType = authTypes.get(0).code;
			}
			// With several types, the picker button stays visible and shows the label of the first
			// entry whose code matches.
			if (authTypes.size() != 1) {
				for (int i = 0; i < authTypes.size(); i++) {
					if (authTypes.get(i).code == defaultSafeType) {
						bt_check.setText(authTypes.get(i).label);
						break;
					}
				}
				//验证码
				if (defaultSafeType == 0) {
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					iv_authCode.setVisibility(View.VISIBLE);
					bt_check.setVisibility(View.VISIBLE);
					et_authCode.setHint("请输入验证码");
				} else {
					iv_authCode.setVisibility(View.GONE);
					bt_check.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请输入口令验证码");
					et_authCode.setText("");
				}
			} else {
				// With a single type, any saved choice is ignored. Captcha mode then hides the
				// picker button, while command-code mode keeps it visible with that type's label.
				defaultSafeType = authTypes.get(0).code;
				if (authTypes.get(0).code == 0) {
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					bt_check.setVisibility(View.GONE);
					iv_authCode.setVisibility(View.VISIBLE);
					et_authCode.setHint("请输入验证码");
				} else {
					iv_authCode.setVisibility(View.GONE);
					bt_check.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请口令验证码");
					et_authCode.setText("");
					bt_check.setText(authTypes.get(0).label);
				}
			}
			authType = defaultSafeType;
		}
	}

	private void saveLoginTime() {
		// The local time is stored as text under login_time_qq after each completed login.
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
		String nowTime = sdf2.format(new Date());
		DebugLog.logError("当前时间：" + nowTime);
		app.spUtils.putEncryptedString("login_time_qq", "" + nowTime);
	}

	private void saveNewAccount() {
		// The counter is incremented first, so the new record takes the next unused slot index.
		app.COUNTQQ++;
		Account account_save = new Account();
		String name = this.account;
		String key = this.password;
		account_save.accName = name;
		account_save.accPwd = key;
		// Stores each shareholder account number from the logged-in account info together with the
		// saved account.
		for (int i = 0; i < app.qqAccountInfo.gdzhList.size(); i++) {
			AccountInfo.StockHolderInfo stockHolderInfo = app.qqAccountInfo.gdzhList.get(i);
			String gd_num = stockHolderInfo.gdzh;
			Shares account_item = new Shares();
			account_item.shaName = gd_num;
			account_save.lst.add(account_item);
		}
		AccountStore.saveAccount(account_save, gson, accountStore, "QQ_Account" + app.COUNTQQ);
	}

	private void showAddressDialog() {
		// Each stored address is a '|'-separated string, and its field 2 is shown as the server
		// name.
		final List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
		String currentAddress = app.mConnectAddress.qqAddress;

		if (addresses == null || addresses.size() < 1) {
			return;
		}

		List<String> addressNames = new ArrayList<>();
		int selectedIndex = 0;
		int i = 0;
		for (String address : addresses) {
			String server = StringUtils.extractToken(address, 2, '|');
			// The entry equal to the current connection is tagged and preselected. If none
			// matches, index 0 is preselected.
			if (TextUtils.equals(address, currentAddress)) {
				server += " (当前连接服务器)";
				selectedIndex = i;
			}
			addressNames.add(server);
			i++;
		}

		addressDialogShowing = true;

		SingleChoiceDialog dialog = new SingleChoiceDialog(this);
		dialog.setDialogTitle("选择交易服务器");
		dialog.setData(addressNames, selectedIndex, new SingleChoiceDialog.OnChoiceListener() {
					@Override
					public void onChoiceSelected(String option, int index) {
						// Picking a server reconnects using only that one address, not the whole
						// list.
						List<String> choosedAddress = new ArrayList<>();
						choosedAddress.add(addresses.get(index));
						DebugLog.logInfo("address==选择==>" + choosedAddress.get(0));
						connectTrade(choosedAddress);
						addressDialogShowing = false;
					}
				}
		);
		// Clears the flag however the picker closes, so later connection errors can show their
		// dialog again.
		dialog.setOnDismissListener(d -> addressDialogShowing = false);
		dialog.show();
	}

	/**
	 * 统计 key 在字符串中出现的次数
	 */
	private int countOccurrences(String structStr, String key) {
		int count = 0;
		int startPos = -2;
		// startPos starts at -2 as a marker, so the first search begins at index 0. Each hit then
		// resumes one past the last match. For "a|b|c" and "|" it finds 1, then 3, then -1, and
		// returns 2.
		while (startPos != -1) {
			if (startPos == -2) startPos = -1;
			startPos = structStr.indexOf(key, startPos + 1);
			if (startPos != -1) count++;
		}
		return count;
	}

	private void showChangePwdDialog() {
		// The dialog body has three password fields that modfiyPwd reads when the dialog's item
		// callback fires.
		View view = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.setDialogTitle("修改口令");
		dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
				modfiyPwd(view);
			}
		});
		dialog.show();
	}

	public void modfiyPwd(View v) {
		EditText et_pwd = v.findViewById(R.id.et_pwd);
		EditText et_newPwd = v.findViewById(R.id.et_newPwd);
		EditText et_confirmPwd = v.findViewById(R.id.et_confirmPwd);

		String password = et_pwd.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			showToastMessage("请输入原密码");
			return;
		}
		String newPassword = et_newPwd.getText().toString().trim();
		if (TextUtils.isEmpty(newPassword)) {
			showToastMessage("请输入新密码");
			return;
		}
		String confirmPassword = et_confirmPwd.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPassword)) {
			showToastMessage("请输入确认密码");
			return;
		}

		// Both new-password fields must match after trimming. The new value is kept in commandPwd
		// so the 25 reply can store it.
		if (!TextUtils.equals(newPassword, confirmPassword)) {
			showToastMessage("新密码与确认密码不一致,请重新输入");
			return;
		}
		this.commandPwd = newPassword;
		// Sends the old and new values with password type 4, which uses the same code as the
		// command-code security method.
		changePassword(password, newPassword, 4);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled child finishes this screen too, including the SMS check from initData and
		// the account manager.
		if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else if (resultCode == 577) {
			accountNumber = data.getStringExtra("account_qq_zjzh");
			//设置外层显示
			et_user.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
			et_user.setSelection(et_user.getText().toString().trim().length());
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_login_trade) {
			//登录
			//获取页面所有的文本信息
			String accountInput = et_user.getText().toString().trim();
			password = et_pwd.getText().toString().trim();

			// The checks run in order: network, account, password, then captcha. The first failure
			// stops the login.
			if (!DeviceInfoUtil.isNetworkAvailable(this)) {
				showToast("请检查网络是否连接!");
				return;
			}
			if (TextUtils.isEmpty(accountInput)) {
				showToastMessage("输入账户不能为空！");
				return;
			}

			// The typed text may be the masked display. StringUtils.fallbackIfMasked resolves it
			// against the stored accountNumber.
			account = StringUtils.fallbackIfMasked(accountInput, accountNumber);
			if (TextUtils.isEmpty(password)) {
				showToastMessage("输入密码不能为空！");
				return;
			}
			//验证码验证
			if (!checkAuthCode()) {
				return;
			}
			//检测手机权限
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				//没有授权
				DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
				ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
			} else {
				DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
				app.IMEI = DeviceInfoUtil.getImei(activity);
				app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
				app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
				app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
				connectTrade(addressList);
			}
		} else if (id == R.id.layout_loginqq_on) {
			//快速登录
			timePopup = new LoginProgressPopup(LianChuLoginForQQActivity.this, 0);
			timePopup.setAnimationStyle(R.style.PopupAnimation);
			if (timePopup.isShowing()) {
				timePopup.dismiss();
			} else {
				timePopup.showAtLocation(layout_loginqq_on, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);//显示自定义窗口
				timePopup.isShowing();
				timePopup.setListener(new LoginProgressPopup.OnLoginListener() {

					@Override
					public void onLogin(String time) {
						tv_loginqq_minute.setText(time + "分钟");
						app.spUtils.putEncryptedString("ProgressTimeQQ_progress", time);
						app.ProgressTimeQQ = time;
					}
				});
			}
		} else if (id == R.id.tv_back) {
			// Back gives callers on pages 2 and 9 a cancelled result before closing.
			setCancelResult();
			finish();
		} else if (id == R.id.iv_user) {
			Intent in = new Intent(this, AccountManageActivity.class);
			in.putExtra("from_which_page_account", 13);
			// The account manager returns its choice through onActivityResult with result 577.
			startActivityForResult(in, 0);
		} else if (id == R.id.iv_authCode) {
			refreshAuthCode();
		} else if (id == R.id.iv_accType) {
			DebugLog.logInfo(TAG, "点击选择账号类型" + accounttypes.size());
			// The pickers open only when there is more than one option to choose from.
			if (accounttypes.size() <= 1) {
				return;
			}
			showAccountTypeDialog(accounttypes);
		} else if (id == R.id.bt_check) {
			if (authTypes.size() <= 1) {
				return;
			}
			showAuthTypeDialog(authTypes);
		} else if (id == R.id.tv_clear) {
			et_user.setText("");
		}
	}

	TextWatcher TextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is shown only while the account field has text.
			if (s.length() > 0) {
				tv_clear.setVisibility(View.VISIBLE);
			} else {
				tv_clear.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:
				// Login goes ahead whether or not the permission is granted. Without it, fixed
				// text is sent for IMEI and IMSI and empty values for ICCID and line number.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					connectTrade(addressList);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					connectTrade(addressList);
				}
				break;
		}

	}

	@Override
	protected void initListener() {
		// initBrokers runs first because applyBrokers may replace tradeCfg and addressList.
		// loadTradeConfig then builds the pickers from the current config.
		initBrokers();

		loadTradeConfig();

		tv_title.setText(R.string.ql_option_trade_login);
		//账号输入
		String zjzh = this.getIntent().getStringExtra("account_qq_zjzh");
		if (TextUtils.isEmpty(zjzh)) {
			if (fromPage == 3) {
				zjzh = "";
			} else {
				zjzh = app.spUtils.getString2("account_qq");
			}
		}
		accountNumber = zjzh;
		et_user.setText(StringUtils.maskMiddle(zjzh));
		et_user.setSelection(et_user.getText().toString().trim().length());
		// A saved quick-login duration overrides the app default and is copied into
		// app.ProgressTimeQQ.
		String time_progress = app.spUtils.getString2("ProgressTimeQQ_progress");
		if (!TextUtils.isEmpty(time_progress)) {
			tv_loginqq_minute.setText(time_progress + "分钟");
			app.ProgressTimeQQ = time_progress;
		} else {
			tv_loginqq_minute.setText(app.ProgressTimeQQ + "分钟");
		}

		//验证码开关
		if (authCodeMode == 1) {
			rl_login_authcode.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			rl_login_authcode.setVisibility(View.GONE);
		}
		List<String> addresses = app.spUtils.getStringList("addr_trade_qq");
		String selectedAddress = app.spUtils.getString2("select_addr_trade_qq");
		// Prefers the saved server. If it is not found, every stored address is tried.
		addressList = filterAddresses(addresses, selectedAddress);
	}


	@Override
	protected void initParams() {
		fromPage = this.getIntent().getIntExtra("from_which_page", -1);
		// These findViewById lookups only find views once setContentView in initData has run.
		authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
		tv_title = findViewById(R.id.tv_title);
		tv_back = findViewById(R.id.tv_back);
		tv_qs = findViewById(R.id.tv_qs);
		iv_qsicon = findViewById(R.id.iv_qsicon);
		et_user = findViewById(R.id.et_user);
		et_pwd = findViewById(R.id.et_pwd);
		tv_type = findViewById(R.id.tv_type);
		btn_login = findViewById(R.id.btn_login_trade);
		layout_loginqq_on = findViewById(R.id.layout_loginqq_on);
		tv_loginqq_minute = findViewById(R.id.tv_loginqq_minute);
		iv_user = findViewById(R.id.iv_user);
		et_authCode = findViewById(R.id.et_authCode);
		iv_authCode = findViewById(R.id.iv_authCode);
		rl_login_authcode = findViewById(R.id.rl_login_authcode);
		tv_clear = findViewById(R.id.tv_clear);
		accountStore = PreferenceHelper.getInstance(this);
		// Restores the slot counter used by saveAccountRecord and saveNewAccount.
		app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
		bt_check = findViewById(R.id.bt_check);
		et_user.addTextChangedListener(TextWatcher);

	}

	@Override
	protected void initOther() {
		tv_back.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		layout_loginqq_on.setOnClickListener(this);
		iv_user.setOnClickListener(this);
		iv_authCode.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		bt_check.setOnClickListener(this);
		tv_clear.setOnClickListener(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		//判断是否需要短信验证 0为不验证 1为验证
		int switchs = iniFile.getInt("SmsSwitch", "switch", 0);
		//判断本地是否已存有手机号
		if (switchs == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
			Intent intent = new Intent(LianChuLoginForQQActivity.this, AuthCodeActivity.class);
			intent.putExtra("from_which_page", 9);
			startActivityForResult(intent, 1);
		}
		setContentView(R.layout.ql_activity_login_qq);
		mobileApp = QlMobileApp.getInstance();
	}

	@Override
	protected void initView() {
	}

	public void initBrokers() {
		// Only config qsdm 0 lets the user pick a broker. Any other value leaves the broker row
		// untouched.
		if (iniFile.getInt("login", "qsdm", -1) != 0) {
			return;
		}

		// A saved broker code other than 0 restores the broker and reapplies its addresses and
		// config.
		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			applyBrokers(app.mBrokersInfo);
		} else {
			tv_qs.setText("请选择券商");
		}

		findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row is tappable unless a broker is set and isGpLogin is true.
		if (app.mBrokersInfo == null || !app.isGpLogin) {
			findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.rl_account) {
				startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
			}
		}
	};

	private void sendMutualValue(String mutualValue) {
		// Sends the risk-dialog button key with the account and password recorded at login.
		mobileApp.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.mutualValue = mutualValue;
		mobileApp.mTradeqqNet.requestSdx4(sdxInfo);
	}

	/**
	 * First step of the exam chain. Its reply, 100/36, fills riskQuestions and calls
	 * requestRiskAnswers.
	 */
	private void requestRiskQuestions(String index) {
		mobileApp.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = index;
		mobileApp.mTradeqqNet.requestSdx36(sdxInfo);
	}

	/**
	 * Its reply, 100/37, adds the answer options to each question and then calls
	 * submitRiskAnswers.
	 */
	private void requestRiskAnswers(String index) {
		mobileApp.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = index;
		mobileApp.mTradeqqNet.requestSdx37(sdxInfo);
	}

	/**
	 * Its reply, 100/39, supplies the paper title and opens RiskCheckActivity.
	 */
	private void submitRiskAnswers(String index) {
		mobileApp.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = index;
		mobileApp.mTradeqqNet.requestRiskPaper(sdxInfo);
	}

	private void showErrorDialog(String tipMsg) {
		// Skipped while the server picker is open, so the picker is not covered.
		if (addressDialogShowing) {
			return;
		}
		try {
			// Replaces any dialog that is already showing, so only one error dialog is visible at
			// a time.
			if (dialogUtils != null && dialogUtils.isShowing()) {
				dialogUtils.cancel();
				dialogUtils.dismiss();
				dialogUtils = null;
			}
			//显示带修改地址的弹窗
			dialogUtils = new DialogUtils(this, "提示", tipMsg, null, true);
			dialogUtils.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialogUtils.dismiss();
				}

				@Override
				public void onClickOk() {
					// OK opens the server picker so the user can retry on another server.
					showAddressDialog();
					dialogUtils.dismiss();
				}
			});
			dialogUtils.show();
		} catch (Exception e) {
			DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
		}
	}

	private void connectTrade(List<String> addrs) {
		// Resets the picker flag so errors from this attempt can show their dialog.
		addressDialogShowing = false;
		showLoading("登录中，请稍侯...");

		// The app builds the connection from these addresses. A null connection afterwards means
		// there is nothing to connect to.
		app.initQqTradeNet(addrs);
		if (app.mTradeqqNet == null) {
			Toast.makeText(this, "无期权交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradeqqNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
		// A live connection only needs the handshake. Otherwise connect is called, and its success
		// reply, 100 with arg1 0, sends the login.
		if (!app.mTradeqqNet.isConnected()) {
			app.mTradeqqNet.connect();
		} else {
			app.mTradeqqNet.sendHandshake("20090514.01");
		}
	}

	private void changePassword(String oldPwd, String newPwd, int pwdType) {
		// Uses the account and trade password saved by the login reply, plus the typed old and new
		// values.
		app.mTradeqqNet.setHandler(handler);
		ModfiyPwdBean modfiyPwdBean = new ModfiyPwdBean();
		modfiyPwdBean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		modfiyPwdBean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		modfiyPwdBean.pwd = oldPwd;
		modfiyPwdBean.newPwd = newPwd;
		modfiyPwdBean.pwdType = pwdType;
		app.mTradeqqNet.modifyPassword(modfiyPwdBean);
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 100:
				// After connecting, the password and command code are read again from the fields
				// before the login request is sent.
				if (msg.arg1 == 0) {
					//连接成功返回
					password = et_pwd.getText().toString().trim();
					commandPwd = et_authCode.getText().toString().trim();
					loginTrade(account, password, accounttype);
				} else if (msg.arg1 == 1) {
					dismissLoading();
					app.qqAccountInfo.mBasicInfo.safeType = authType;
					app.qqAccountInfo.mBasicInfo.accountType = accounttype;
					app.qqAccountInfo.mBasicInfo.PassWord = password;
					app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					// With the feature enabled, an optional account hint is shown first, then the
					// risk dialog. With it disabled, the login completes directly.
					if (mobileApp.qqSdxEnable) {
						final String accountHint = mobileApp.qqAccountInfo.mBasicInfo.AccountHint;
						if (!TextUtils.isEmpty(accountHint)) {
							Bundle bundle = new Bundle();
							bundle.putString("dialog_content", accountHint);
							bundle.putString("dialog_button", getString(R.string.ql_ok));
							final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
							dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
								@Override
								public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
									dialog.dismiss();
									showRiskDialog();
								}
							});
							dialog.show(getSupportFragmentManager(), "accounthint");
						} else {
							showRiskDialog();
						}
					} else {
						completeLogin();
					}
				} else if (msg.arg1 == 25) {
					showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					app.isTradeLogin = true;
					startTradeSession();
					saveLoginTime();
					finish();
				} else if (msg.arg1 == 36) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					riskQuestions.clear();
					int count = recordSet.getCount();
					// Each row becomes a question numbered from 1. For example, the second row
					// gets the title "2、" followed by its text.
					for (int i = 0; i < count; i++) {
						recordSet.getNumber(i);
						int questNo = recordSet.getLength(682);
						String quest = recordSet.getText(685);
						RiskCheckData data = new RiskCheckData();
						data.questNo = questNo;
						data.orderNum = i + 1;
						data.title = data.orderNum + "、" + quest;
						riskQuestions.add(data);
					}
					requestRiskAnswers(protocolIndex);
				} else if (msg.arg1 == 37) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					int count = recordSet.getCount();
					for (int i = 0; i < count; i++) {
						recordSet.getNumber(i);
						String answer = recordSet.getText(687);
						int questNo = recordSet.getLength(682);
						// Each answer row is matched to its question by number. Rows with no
						// matching question are dropped.
						RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
						if (data != null) {
							data.chooseItem.add(answer);
						}
					}
					submitRiskAnswers(protocolIndex);
				} else if (msg.arg1 == 39) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					String paperTitle = recordSet.getText(693);
					try {
						Intent intent = new Intent(LianChuLoginForQQActivity.this, RiskCheckActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("paper_title", paperTitle);
						bundle.putString("protical_index", protocolIndex);
						bundle.putInt("from_where", 1);
						// The question list, now with its answers, is passed as a Serializable
						// extra.
						bundle.putSerializable("paper_item", (Serializable) riskQuestions);
						intent.putExtras(bundle);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case 106: {
				dismissLoading();
				// 断开连接
				app.isTradeLogin = false;
				// arg1 1 offers the server picker. Other values show the server's text, if any.
				if (msg.arg1 != 1) {
					if (msg.obj instanceof String) {
						String str = (String) msg.obj;
						showToastMessage(str);
					}
				} else {
					showErrorDialog("连接交易服务器失败!");
				}
				refreshAuthCode();
				break;
			}
			case 102: {
				//错误
				if (msg.obj instanceof String) {
					String test = (String) msg.obj;
					if (!isSubHandError) {
						// Only for config qsdm 34: a machine-binding error switches to security
						// type 1 and retries the login once. The authType check stops a repeat,
						// and the return skips the captcha refresh while loading stays shown.
						if (iniFile.getInt("login", "qsdm", 0) == 34 && test.contains("您的账户已做过机器绑定") && authType != 1) {
							DebugLog.logError("您的账户已做过机器绑定");
							authType = 1;
							loginTrade(account, password, accounttype);
							return;
						} else {
							dismissLoading();
							if (test.contains("连接交易服务器失败")) {
								showErrorDialog("连接交易服务器失败!");
								return;
							} else if (dialogUtils == null || !dialogUtils.isShowing()) {
								showToast((String) msg.obj);
							}
						}
					}
				}
				refreshAuthCode();
				break;
			}
			case 204: {
				dismissLoading();
				// A failure with the network up offers the server picker. Without a network, only
				// a toast is shown.
				if (DeviceInfoUtil.isNetworkAvailable(appContext)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
				break;
			}
		}
	}

	private void showAuthTypeDialog(SparseArray<OptionItem> list) {
		String[] items = new String[list.size()];
		int defaultIndex = 0;

		// Preselects the entry matching authType. If codes repeat, the last match wins, and with
		// no match index 0 is preselected.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).code == authType) {
				defaultIndex = i;
			}
			items[i] = list.get(i).label;
		}

		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
				// The choice is saved under auth_code_qq, so refreshAuthUi restores it next time.
				app.spUtils.putInt("auth_code_qq", list.get(position).code);
				authType = list.get(position).code;

				if (list.get(position).code == 0) {
					iv_authCode.setVisibility(View.VISIBLE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					et_authCode.setHint("请输入验证码");
					// Switching to captcha mode generates a fresh image and code at once.
					refreshAuthCode();
				} else {
					iv_authCode.setVisibility(View.GONE);
					et_authCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					et_authCode.setHint("请输入口令验证码");
					et_authCode.setText("");
				}
				bt_check.setText(item);
			}
		});
		dialog.show();
	}

	private void showAccountTypeDialog(SparseArray<OptionItem> list) {
		String[] items = new String[list.size()];
		int defaultIndex = 0;

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).code == accounttype) {
				defaultIndex = i;
			}
			items[i] = list.get(i).label;
		}

		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, defaultIndex, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
				// The choice is saved under account_type_qq, so loadTradeConfig restores it next
				// time.
				app.spUtils.putInt("account_type_qq", list.get(position).code);
				accounttype = list.get(position).code;
				if (list.get(position).code == 7) {
					tv_type.setText("账户类型(客户号)");
				} else {
					tv_type.setText("账户类型(资金账号)");
				}
			}
		});
		dialog.show();
	}

	// region 登录
	public void loginTrade(final String account, final String password, final int index) {
		// Runs through CallbackUtil.execute and reads the device IP before building the request in
		// doLogin.
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				// 获取IP地址
				String ip = DeviceInfoUtil.getIpAddress();
				doLogin(account, password, index, ip);
			}
		});

	}

	/**
	 * One picker entry, with a numeric code from the config and its display label.
	 */
	private class OptionItem {
		public int code;
		public String label = "";
	}

	private void doLogin(String account, String password, final int accountType, String ip) {
		DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
		// Sets the handler so the login reply arrives as message 100 with arg1 1.
		app.mTradeqqNet.setHandler(handler);
		TradeLoginBean bean = new TradeLoginBean();
		bean.type = accountType;
		bean.att = 6;
		bean.market = 0;
		bean.account = account;
		bean.tradePwd = password;
		bean.phone = app.spUtils.getString2("phone");
		bean.ip = ip;
		bean.mac = DeviceInfoUtil.getMacAddress2(this);
		bean.imei = app.IMEI;
		bean.imsi = app.IMSI;
		bean.iccid = app.ICCID;
		bean.lineNumber = app.LINENUMBER;
		bean.version = "V5.4.0.63(20210309)";
		bean.code_yyb = app.yybCode;
		bean.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;
		// Only security type 4 sends the typed command code. Every other type sends an empty
		// safePwd.
		if (authType == 4) {
			bean.safeType = authType;
			bean.safePwd = et_authCode.getText().toString().trim();
		} else {
			bean.safeType = authType;
			bean.safePwd = "";
		}
		bean.fileVersion = app.fileVersion;
		app.mTradeqqNet.login(bean);

		app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(bean));
	}
	// endregion

	// region 券商适配
	private void applyBrokers(BrokersInfo brokers) {
		tv_qs.setText(brokers.qsName);
		app.mBrokersInfo = brokers;

		// 图标
		String imgUrl = "appicon_" + brokers.qsdm; //图标
		// Looks up an icon named "appicon_" plus the broker code, such as appicon_34. If it is
		// missing, the default login icon is used.
		int imgId = getResources().getIdentifier(imgUrl, "mipmap", appContext.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		if (imgId == 0) {
			imgId = R.mipmap.login_icon;
		}
		iv_qsicon.setImageResource(imgId); //设置加载的活动图标

		Set<String> tradeAddresses = new HashSet<>();
		String serverAddrList = app.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
			// Entries are read as addr1..addrN, where N is the number of '|' in the list. The scan
			// stops at the first empty entry.
			int count = countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= count; i++) {
				String item = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(item)) {
					break;
				}
				// Keeps addresses that name this broker and do not contain "股票".
				if (item.contains(brokers.qsName) && !item.contains("股票")) {
					DebugLog.logInfo(TAG, "serveraddr:" + item);
					tradeAddresses.add(item);
				}
			}
		}
		// The bundled brokers.cfg adds more matching addresses. The HashSet removes duplicates but
		// does not keep their order.
		IniFile userConfig = new IniFile();
		userConfig.parse(userConfig.readAsset(appContext, "brokers.cfg"));
		String addrList = userConfig.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addrList);
		int count = countOccurrences(addrList, "|");
		for (int j = 1; j <= count; j++) {
			String item = StringUtils.extractField(addrList, "addr" + j, '=', ',');
			if (TextUtils.isEmpty(item)) {
				break;
			}
			if (item.contains(brokers.qsName) && !item.contains("股票")) {
				DebugLog.logInfo(TAG, "localaddr:" + item);
				tradeAddresses.add(item);
			}
		}
		List<String> finalAddress = new ArrayList<>();
		finalAddress.addAll(tradeAddresses);
		for (String s : finalAddress) {
			DebugLog.logInfo(TAG, "Final addr--->" + s);
		}
		// The merged list replaces addr_trade_qq, which the server picker and initListener read.
		app.spUtils.putStringList(finalAddress, "addr_trade_qq");
		addressList = filterAddresses(finalAddress, app.spUtils.getString2("select_addr_trade_qq"));
		// The configuration is reset so the broker's trade config is loaded afresh before the
		// pickers are rebuilt.
		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();

		loadTradeConfig();
	}
	// endregion

	private List<String> filterAddresses(List<String> source, String keyword) {
		List<String> matched = new ArrayList<>();
		// With a keyword, only the first address that contains it is kept.
		if (!TextUtils.isEmpty(keyword)) {
			for (String address : source) {
				if (address.contains(keyword)) {
					matched.add(address);
					break;
				}
			}
		}
		// With no keyword or no match, the source list itself is returned, so callers get every
		// address.
		if (matched.size() == 0) {
			matched = source;
		}
		return matched;
	}
}
