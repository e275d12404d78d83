/*
 * Runs a trading-account login screen. It builds account-type and security-mode choices from the
 * trade config, restores the saved account and broker, and on the login button checks the input,
 * gathers phone identifiers and connects through app.mTradeqqNet. Replies come back through
 * handleResultMessage: msg.what 100 with arg1 0 sends the login, and arg1 1 stores the login
 * details and may show account and risk dialogs before proceedLogin. proceedLogin either demands a
 * password change or starts the session and closes the activity. Every request method points the
 * network handler back at this fragment before sending, and state is shared between these fields
 * and the app object.
 */
package com.sellalia.ui.dongwu;

import android.Manifest;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Log tag for the DebugLog calls here; its text comes from LoginRouterFragment's simple name,
	 * not from this class.
	 */
	private static final String TAG = LoginRouterFragment.class.getSimpleName();
	private ImageView userIcon ;

	/**
	 * Preference store for saved account slots named "QQ_Account<n>", set in findViews and used by
	 * replaceAccount and saveAccount through AccountStore.
	 */
	public PreferenceHelper fileStore;
	public Gson gson = new Gson();

	private Button loginButton;
	private LinearLayout qqLoginLayout;


	/**
	 * Address list handed to loginTrade. initAdapter and showBroker set it through
	 * filterAddresses, so it holds either the one saved-selection match or the whole stored list.
	 */
	private List<String> tradeAddresses;
	/**
	 * Account actually sent on login: the typed text, or accountCode when the field shows the
	 * masked form.
	 */
	private String accountName;
	/**
	 * Unmasked account behind the masked text in accountInput, from the saved account_qq value or
	 * from the AccountManageActivity result.
	 */
	private String accountCode;
	private String tradePwd;
	/**
	 * Holds the auth-input text read when the connection is ready, or the new password from the
	 * change dialog; either way it is later copied into CommandPassWord.
	 */
	private String newPassword;
	/**
	 * One character cut from QQBIniURL; reused by each step of the questionnaire request chain and
	 * passed on to RiskCheckActivity.
	 */
	private String protocolIndex;

	/**
	 * Code sent as the login bean's type; code 7 switches the label to the customer-number
	 * wording.
	 */
	private int accountType;

	private LoginProgressPopup minutePopup;

	private TextView minuteText;

	private TextView brokerNameText;

	private ImageView brokerIcon;

	private EditText accountInput;

	private EditText passwordInput;

	private EditText authCodeInput;

	private ImageView authCodeImage;

	/**
	 * Current captcha text drawn by refreshAuthCode and compared against the input in
	 * checkAuthCode.
	 */
	private String authCode;

	private RelativeLayout authCodeLayout;

	/**
	 * While true, showErrorDialog shows nothing; set when the server chooser opens, cleared on
	 * choice, dismissal or any loginTrade call.
	 */
	private boolean choosingAddress;

	private DialogUtils dialog;

	private TextView clearButton;

	private Button checkButton;

	/**
	 * Trade config read lazily from app.getTradeCfg(); showBroker replaces it after a broker
	 * change.
	 */
	private IniFile tradeCfg = null;

	private TextView accountTypeText;

	/**
	 * Read from the LoginAuthCode section in findViews; only value 1 shows the captcha row and
	 * makes checkAuthCode compare codes.
	 */
	private int authCodeType = -1;

	private CaptchaGenerator captchaGenerator = new CaptchaGenerator();

	/**
	 * One choice parsed from a config entry: the label shown in the pick dialogs and the code
	 * stored in preferences and sent on login.
	 */
	private class AuthOption {
		public int code;
		public String label = "";
	}

	/**
	 * Both arrays are keyed 0..n-1 in config order, so index lookups and dialog positions line up.
	 */
	private SparseArray<AuthOption> accountTypes = new SparseArray<>();
	private SparseArray<AuthOption> authOptions = new SparseArray<>();
	/**
	 * Selected security-mode code: 0 uses the local captcha, 4 sends the typed auth input as
	 * safePwd, and 1 is forced by the machine-binding retry in handleResultMessage.
	 */
	private int authType;
	/**
	 * Questions built by the arg1 36 reply, filled with answers by the arg1 37 reply and passed
	 * whole to RiskCheckActivity.
	 */
	private List<RiskCheckData> riskQuestions = new ArrayList<>();


	/**
	 * 校验验证码
	 */
	private boolean checkAuthCode() {

		// Only security mode 0 with authCodeType 1 checks the captcha locally; e.g. authCode
		// "4821" and input " 4821 " trim to a match and pass. A mismatch also draws a new code, so
		// the next try needs the new one.
		if (authType != 0) return true;
		String _authCode = authCodeInput.getText().toString().trim();
		if (authCodeType == 1) {
			if (_authCode.length() < 1) {
				showMessageDialog("请输入验证码!");
				return false;
			}
			if (!authCode.equals(_authCode)) {
				showMessageDialog("验证码不正确!");
				//重新获取验证码
				refreshAuthCode();
				return false;
			}
		}
		return true;
	}

	private void refreshAuthCode() {
		// Generates a 4-character code and draws it as the image background. In debug builds mode
		// 0 pre-fills the input; outside debug the input is always cleared, and in debug with
		// another mode it is left as is.
		authCode = captchaGenerator.generateCode(4);
		authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(authCode));
		captchaGenerator.createCaptchaImage(authCode).getBitmap().recycle();
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (authType == 0) {
				authCodeInput.setText(authCode);
			}
		} else {
			authCodeInput.setText("");
		}
	}

	/**
	 * 继续登录逻辑
	 */
	private void proceedLogin() {
		// loginType "1" forces a password change first; the session then starts only from the arg1
		// 25 reply after the change succeeds.
		if ("1".equals(app.qqAccountInfo.mBasicInfo.loginType)) {
			showModifyPwdDialog();
		} else {
			app.isTradeLogin = true;
			startTradeSession();
			//记录本次登录时间
			saveLoginTime();
			this.getActivity().finish();
		}
	}

	/**
	 * 初始化账户配置
	 */
	private void initAccountConfig() {

		if (tradeCfg == null) {
			tradeCfg = app.getTradeCfg();
		}

		// Both settings are "|"-separated entries with comma fields: account types take the label
		// from field 1 and the code from field 2, security modes the label from field 1 and the
		// code from field 3.
		String sAccTypes = tradeCfg.getValue("login", "账号类型", "");
		String sAuthTypes = tradeCfg.getValue("login", "安全方式", "");
		app.fileVersion = tradeCfg.getValue("base", "ver", "");
		DebugLog.logInfo(TAG, "账号类型:" + sAccTypes);
		DebugLog.logInfo(TAG, "安全方式:" + sAuthTypes);

		String[] sTypes = sAccTypes.split("\\|");
		accountTypes.clear();
		// split always returns at least one element, even for an empty setting, so accountTypes
		// always has an entry at index 0 for the default below.
		if (sTypes.length > 0) {
			for (int i = 0; i < sTypes.length; i++) {
				AuthOption o = new AuthOption();
				o.label = StringUtils.extractToken(sTypes[i], 1, ',');
				o.code = StringUtils.parseIntAtIndex(sTypes[i], 2, ',');
				StringUtils.parseIntAtIndex(sTypes[i], 3, ',');
				accountTypes.put(i, o);
			}
		}

		// A saved choice wins; with none saved (-1) the first configured type is used.
		int type = app.spUtils.getIntWithDefault("account_type_qq", -1);

		if (type == -1)
			type = accountTypes.get(0).code;
		if (type == 7) {
			accountTypeText.setText("账户类型(客户号)");
		} else {
			accountTypeText.setText("账户类型(资金账号)");
		}
		accountType = type;
		String[] sAuths = sAuthTypes.split("\\|");

		// Security options are rebuilt on each call because showBroker calls this method again
		// after a broker change. Account types are cleared above for the same reason.
		authOptions.clear();
		// This loop adds one option per security entry from sAuths.
		if (sTypes.length > 0) {
			for (int i = 0; i < sAuths.length; i++) {
				AuthOption o1 = new AuthOption();
				o1.label = StringUtils.extractToken(sAuths[i], 1, ',');
				o1.code = StringUtils.parseIntAtIndex(sAuths[i], 3, ',');
				StringUtils.parseIntAtIndex(sAuths[i], 2, ',');
				authOptions.put(i, o1);
			}
		}

		// Runs after authOptions has been rebuilt, so the input mode matches the current broker's
		// config.
		updateAuthInput();
	}

	private void replaceAccount() {

		// Scans slots 0..COUNTQQ, removes the first one whose accName equals the current account,
		// then appends a fresh slot. Example: COUNTQQ 2 with the account in slot 1 removes slot 1,
		// writes slot 3 and stores 3; freed slots stay empty.
		for (int i = 0; i < app.COUNTQQ + 1; i++) {

			if (AccountStore.loadAccount(gson, fileStore, "QQ_Account" + i) != null) {
				if ((TextUtils.equals(AccountStore.loadAccount(gson, fileStore, "QQ_Account" + i).accName, accountName))) {
					AccountStore.removeAccount(fileStore, "QQ_Account" + i);
					break;
				}
			}
		}
		saveAccount();
		// The counter is persisted after saveAccount increments it, so findViews continues the
		// numbering on the next start.
		app.spUtils.putInt("QQACCOUNTVELUE", app.COUNTQQ);
	}

	private void updateAuthInput() {
		// 设置安全方式输入框显示
		if (authOptions.size() > 0) {
			// A saved mode is used when there are several options; with exactly one option its
			// code always wins. Mode 0 shows the captcha image, and other modes hide it and mask
			// the input as a numeric password. If no options were configured nothing here changes
			// and authType keeps its previous value.
			int type = app.spUtils.getIntWithDefault("auth_code_qq", -1);
			if (type == -1)
				type = authOptions.get(0).code;
			if (authOptions.size() == 1) {
				type = authOptions.get(0).code;
				if (authOptions.get(0).code == 0) {
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					checkButton.setVisibility(View.GONE);
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeInput.setHint("请输入验证码");
				} else {
					authCodeImage.setVisibility(View.GONE);
					checkButton.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请口令验证码");
					authCodeInput.setText("");
					checkButton.setText(authOptions.get(0).label);
				}
			} else {
				// If the saved code matches no option, the button keeps its old label while
				// authType still takes the saved code.
				for (int i = 0; i < authOptions.size(); i++) {
					if (authOptions.get(i).code == type) {
						checkButton.setText(authOptions.get(i).label);
						break;
					}
				}
				if (type == 0) {
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeImage.setVisibility(View.VISIBLE);
					// With several options the check button stays visible in both modes so
					// showAuthTypeDialog can be reached.
					checkButton.setVisibility(View.VISIBLE);
					authCodeInput.setHint("请输入验证码");
				} else {
					authCodeImage.setVisibility(View.GONE);
					checkButton.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请输入口令验证码");
					authCodeInput.setText("");
				}
			}
			authType = type;
		}
	}

	private void saveLoginTime() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String time = sdf.format(date);
		DebugLog.logError("当前时间：" + time);
		// Local time in "yyyy-MM-dd HH:mm:ss" form, stored encrypted under login_time_qq.
		app.spUtils.putEncryptedString("login_time_qq", "" + time);
	}

	private void saveAccount() {
		// The counter is raised first, so the new slot index equals the updated COUNTQQ. Each gdzh
		// in qqAccountInfo.gdzhList becomes one Shares entry.
		app.COUNTQQ += 1;
		Account newAccount = new Account();
		newAccount.accName = accountName;

		for (AccountInfo.StockHolderInfo stockHolderInfo : app.qqAccountInfo.gdzhList) {
			String gdzh = stockHolderInfo.gdzh;


			Shares newShares = new Shares();
			newShares.shaName = gdzh;
			newAccount.lst.add(newShares);
		}
		AccountStore.saveAccount(newAccount, gson, fileStore, "QQ_Account" + app.COUNTQQ);
	}

	private void showTradeServerDialog() {

		// Uses the stored list, not tradeAddresses, so every saved server is offered; with none it
		// returns without opening the chooser.
		List<String> addr = app.spUtils.getStringList("addr_trade_qq");
		String currectAddr = app.mConnectAddress.qqAddress;
		if (addr == null || addr.size() < 1) {
			return;
		}

		List<String> items = new ArrayList<>();
		int choose = 0;
		int i = 0;

		for (String s : addr) {

			// Each entry's label is its second "|" token; the entry equal to the current
			// connection address is tagged and preselected.
			String item = StringUtils.extractToken(s, 2, '|');
			if (TextUtils.equals(s, currectAddr)) {
				item += " (当前连接服务器)";
				choose = i;
			}
			i++;
			items.add(item);
		}

		// This flag suppresses error dialogs until the chooser closes or the next login starts,
		// so connection failures during the choice do not stack dialogs.
		choosingAddress = true;
		final SingleChoiceDialog dialog = new SingleChoiceDialog(context);
		dialog.setDialogTitle("选择交易服务器");
		dialog.setData(items, choose, new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(String content, int position) {
				// Only the chosen entry is passed, so loginTrade connects to that one address;
				// tradeAddresses and the saved selection stay unchanged.
				List<String> newAddr = new ArrayList<>();
				newAddr.add(addr.get(position));
				DebugLog.logInfo("address==选择==>" + newAddr.get(0));
				loginTrade(newAddr);
				choosingAddress = false;
			}
		});
		dialog.setOnDismissListener(d -> choosingAddress = false);
		dialog.show();
	}

	private void showModifyPwdDialog() {
		// Confirming the dialog runs modfiyPwd on the inflated view, which reads its three
		// password fields.
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
		final MultiFunctionDialog dialog = new MultiFunctionDialog(context);
		dialog.setDialogTitle("修改口令");
		dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String content, int position) {
				//修改密码
				modfiyPwd(dialogView);
			}
		});
		dialog.show();
	}

	/**
	 * The account is stored and the account list updated before the session thread starts; the
	 * LoginEvent is posted without waiting for startHeartbeat.
	 */
	private void startTradeSession () {
		// The account saved here is what initAdapter restores into the masked field next time.
		app.spUtils.putEncryptedString("account_qq", accountName);
		replaceAccount();
		new Thread(new Runnable() {
			@Override
			public void run() {
				app.mTradeqqNet.startHeartbeat();
			}

		}).start();
		EventBus.getDefault().post(new LoginEvent(1, 3));
	}

	private void checkRiskInfo() {

		// Without RiskInfo the login proceeds at once; otherwise a dialog shows it, and the
		// buttons' keys combined with ForceRiskBJ decide whether the login proceeds.
		String riskInfo = app.qqAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {

			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", riskInfo);
			bundle.putString("dialog_button", app.qqAccountInfo.mBasicInfo.MutualInfo);
			final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
			final String forceRiskBj = app.qqAccountInfo.mBasicInfo.ForceRiskBJ;
			dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton button) {
					dialog.dismiss();
					// Empty or "0" ForceRiskBJ: every key except "0" proceeds; key "0" just closes
					// the dialog.
					if (TextUtils.isEmpty(forceRiskBj) || "0".equals(forceRiskBj)) {
						if ("0".equals(button.key)) {

						} else {
							proceedLogin();
						}
					}
					// "1": keys 1 and 2 proceed, keys 3 and 4 open the URL or start the
					// questionnaire chain without proceeding, and key 0 does nothing more.
					if ("1".equals(forceRiskBj)) {
						if ("0".equals(button.key)) {

						} else if ("1".equals(button.key) || "2".equals(button.key)) {
							proceedLogin();
						} else if ("3".equals(button.key) || "4".equals(button.key)) {
							//跳转页面
							String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(url)) {
								// An "http" prefix also covers "https"; other values are treated
								// as comma fields and only the first character of the second is
								// used.
								if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(url);
									intent.setData(content_url);
									startActivity(intent);
								} else {
									// Example: "x,5abc" gives protocolIndex "5", which
									// sendRiskProtocol sends to start the question fetch.
									protocolIndex = url.split(",")[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									sendRiskProtocol(protocolIndex);
								}
							}
						}
					}
					String mutualBj = app.qqAccountInfo.mBasicInfo.MutualBJ;
					// "2" works like "1", except that when MutualBJ is "1" the pressed key is sent
					// first, even for key 0, which still does not proceed.
					if ("2".equals(forceRiskBj)) {
						if ("0".equals(button.key)) {
							if ("1".equals(mutualBj)) {
								sendMutualValue(button.key);
							}
						} else if ("1".equals(button.key) || "2".equals(button.key)) {
							if ("1".equals(mutualBj)) {
								sendMutualValue(button.key);
								proceedLogin();
							} else {
								proceedLogin();
							}
						} else if ("3".equals(button.key) || "4".equals(button.key)) {
							//跳转页面
							String url = app.qqAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(url)) {
								if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(url);
									intent.setData(content_url);
									startActivity(intent);
								} else {
									protocolIndex = url.split(",")[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									sendRiskProtocol(protocolIndex);
								}
							}
						}
					}
				}
			});
			dialog.show(getFragmentManager(), "riskInfo");
		} else {
			proceedLogin();
		}
	}

	public void modfiyPwd(View view) {
		// Each field is trimmed and checked in order, and only the first failure is shown.
		// newPassword is set before sending so the arg1 25 reply can store it as the command
		// password; pwdType 4 goes with the request.
		EditText et_pwd = view.findViewById(R.id.et_pwd);
		EditText et_newPwd = view.findViewById(R.id.et_newPwd);
		EditText et_confirmPwd = view.findViewById(R.id.et_confirmPwd);
		String pwd = et_pwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			showToast("请输入原密码");
			return;
		}
		String newPwd = et_newPwd.getText().toString().trim();
		if (TextUtils.isEmpty(newPwd)) {
			showToast("请输入新密码");
			return;
		}
		String confirmPwd = et_confirmPwd.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwd)) {
			showToast("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(newPwd, confirmPwd)) {
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		this.newPassword = newPwd;
		sendModifyPwd(pwd, newPwd, 4);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked: a cancel from AuthCodeActivity or AccountManageActivity
		// closes the host activity, and result 577 carries a chosen account that is kept unmasked
		// in accountCode and shown masked.
		super.onActivityResult(requestCode, resultCode, data);
		getActivity();
		if (resultCode == Activity.RESULT_CANCELED) {
			getActivity().finish();
		} else if(resultCode == 577){
			accountCode = data.getStringExtra("account_qq_zjzh");
			accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}
	}

	/**
	 * Shows the clear button only while the account field has text.
	 */
	TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {

			case R.id.btn_login_trade: {
				// Checks run in this order: network, account, password, captcha, then the
				// phone-state permission, and any failure stops before connecting.
				String strAccount = accountInput.getText().toString().trim();
				tradePwd = passwordInput.getText().toString().trim();

				if (!DeviceInfoUtil.isNetworkAvailable(context)) {
					showMessageDialog("请检查网络是否连接!");
					return;
				}
				if (TextUtils.isEmpty(strAccount)) {
					showToast("输入账户不能为空！");
					return;
				}
				// accountName is set before the password check, so it updates even when the login
				// stops on an empty password.
				accountName = StringUtils.fallbackIfMasked(strAccount, accountCode);
				if (TextUtils.isEmpty(tradePwd)) {
					showToast("输入密码不能为空！");
					return;
				}
				if (!checkAuthCode()) {
					return;
				}
				// Without the permission, request code 122 is raised and
				// onRequestPermissionsResult continues the login; with it, the four device
				// identifiers are stored on app before connecting.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
					//如果没有获取相应的权限则再次请求
					requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
				} else {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
					String imei = DeviceInfoUtil.getImei(getActivity());
					app.IMEI = imei;
					app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
					loginTrade(tradeAddresses);
				}
			}
			break;
			case R.id.layout_loginqq_on: {
				// A new popup is built on each click; the picked minutes are stored encrypted
				// under ProgressTimeQQ_progress and in app.ProgressTimeQQ, which initAdapter shows
				// on the next start.
				minutePopup = new LoginProgressPopup(getActivity(), 0);
				minutePopup.setAnimationStyle(R.style.PopupAnimation);
				if (minutePopup.isShowing()) {
					minutePopup.dismiss();
				} else {
					minutePopup.showAtLocation(qqLoginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
					minutePopup.isShowing();
					minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
						@Override
						public void onLogin(String content) {
							minuteText.setText(content + "分钟");
							app.spUtils.putEncryptedString("ProgressTimeQQ_progress", content);
							app.ProgressTimeQQ = content;
						}
					});
				}
			}
			break;
			case R.id.iv_user: {
				Intent intent = new Intent(getActivity(), AccountManageActivity.class);
				// Request code 0; a 577 result returns the chosen account to onActivityResult.
				intent.putExtra("from_which_page_account", 13);
				startActivityForResult(intent, 0);
			}
			break;
			case R.id.iv_authCode:
				refreshAuthCode();
				break;
			case R.id.iv_accType:
				DebugLog.logInfo(TAG, "点击选择账号类型" + accountTypes.size());
				// Both pick dialogs open only when there is more than one option.
				if (accountTypes.size() <= 1) return; // 只有一个不能弹出
				showAccountTypeDialog(accountTypes);
				break;
			case R.id.bt_check: {
				if (authOptions.size() <= 1) return; // 只有一个不能弹出
				showAuthTypeDialog(authOptions);
			}
			break;
			case R.id.tv_clear:
				accountInput.setText("");
				break;
			default:
				break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent brokersEvent) {
		// Runs on the main thread; a null broker is ignored. showBroker rebuilds the addresses and
		// config first, then the code and name are saved for initBrokers to restore.
		BrokersInfo bs = brokersEvent.getBrokers();
		if (bs == null) {
			return;
		}
		showBroker(bs);
		//保存券商代码到sp
		app.spUtils.putInt("brokers_code", bs.qsdm);
		app.spUtils.putEncryptedString("brokers_name", bs.qsName);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//判断请求码，是否是上面设置的请求码
		switch (requestCode) {
			case 122:
				// Both outcomes go on to loginTrade; a denial stores fixed placeholder IMEI and
				// IMSI text and empty ICCID and line number. Other request codes are ignored here.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					//用户同意授权
					String imei = DeviceInfoUtil.getImei(context);
					app.IMEI = imei;
					app.IMSI = DeviceInfoUtil.getSubscriberId(context);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
					loginTrade(tradeAddresses);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					loginTrade(tradeAddresses);
				}
				break;
		}
	}

	public void initBrokers() {
		// Broker selection applies only when the app config's qsdm is exactly 0; a missing key
		// reads as -1 and returns.
		int qsdm = app.getMIniFile().getInt("login", "qsdm", -1);
		if ( qsdm != 0 ) {
			return;
		}

		// A non-zero saved broker code is restored through showBroker, which also runs
		// initAccountConfig; otherwise the prompt text is shown.
		if ( app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			showBroker(app.mBrokersInfo);
		} else {
			brokerNameText.setText("请选择券商");
		}

		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker picker opens only when no broker is set or isGpLogin is false.
		if (app.mBrokersInfo == null || ( app.mBrokersInfo != null && !app.isGpLogin)) {
			rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	protected void bindListeners() {
		// All these views go to onClick, which dispatches on view id.
		loginButton.setOnClickListener(this);
		qqLoginLayout.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		checkButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}

	private void loginTrade(List<String> tradeAddresses) {
		// Clearing the flag lets connection errors show again. initQqTradeNet builds the network
		// object from the list; null means there was no address to use.
		choosingAddress = false;
		showLoading("登录中，请稍侯...");
		app.initQqTradeNet(tradeAddresses);
		if (app.mTradeqqNet == null) {
			showToast("无期权交易连接地址");
			dismissLoading();
			return;
		}
		// The handler is set before connecting so replies reach handleResultMessage; when already
		// connected it skips connect and sends the version request directly.
		app.mTradeqqNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接："+app.mTradeqqNet.isConnected());
		if (!app.mTradeqqNet.isConnected()) {
			app.mTradeqqNet.connect();
		} else {
			app.mTradeqqNet.sendVersion("20090514.01");
		}
	}

	private void sendMutualValue(String buttonIndex) {
		// ZJZH and PassWord come from qqAccountInfo, where PassWord is set in the arg1 1 reply, so
		// these requests belong after a successful login.
		app.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.mutualValue = buttonIndex;
		app.mTradeqqNet.sendMutualValue(sdxInfo);
	}

	/**
	 * 协议内容查询
	 *
	 * @param index
	 */
	private void sendRiskProtocol(String index) {
		// First step of the questionnaire chain; the arg1 36 reply builds the questions and calls
		// fetchRiskQuestions.
		app.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = index;
		app.mTradeqqNet.requestSdx36(sdxInfo);
	}

	private void fetchRiskQuestions(String index) {
		// Second step; the arg1 37 reply attaches answers and calls fetchRiskAnswers.
		app.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = index;
		app.mTradeqqNet.requestSdx37(sdxInfo);
	}

	private void fetchRiskAnswers(String index) {
		// Last step; the arg1 39 reply opens RiskCheckActivity.
		app.mTradeqqNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = index;
		app.mTradeqqNet.requestSdx39(sdxInfo);
	}

	private void showErrorDialog(final String errMsg) {
		// Any dialog still showing is replaced, so errors never stack. OK opens the server chooser
		// so another address can be tried; any exception here is only logged.
		if (choosingAddress) { //选择地址时不弹出错误框
			return;
		}
		try{
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog = null;
			}
			dialog = new DialogUtils(context, "提示", errMsg, null, true);
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}

				@Override
				public void onClickOk() {
					showTradeServerDialog();
					dialog.dismiss();
				}

			});
			dialog.show();
		} catch (Exception e) {
			DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
		}
	}

	@Override
	public int getLayoutId() {

		// Side effect: when the SMS switch is 1 and no phone is saved, AuthCodeActivity opens with
		// request 1. Cancelling it closes the activity, and the saved phone is later sent as
		// bean.phone.
		if (app.getMIniFile().getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
			Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
			intent.putExtra("from_which_page", 9);
			startActivityForResult(intent, 1);
		}
		return R.layout.ql_activity_login_qq;
	}

	@Override
	public void initAdapter() {
		// initBrokers runs first; when it restores a broker, showBroker has already run
		// initAccountConfig, which is then rebuilt again here. The views must already be found by
		// findViews.
		initBrokers();
		initAccountConfig();
		String string2 = app.spUtils.getString2("account_qq");
		if (!TextUtils.isEmpty(string2)) {
			accountCode = string2;
			accountInput.setText(StringUtils.maskMiddle(string2));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}
		String progress = app.spUtils.getString2("ProgressTimeQQ_progress");
		if (!TextUtils.isEmpty(progress)) {
			minuteText.setText(progress + "分钟");
			app.ProgressTimeQQ = progress;
		} else {
			minuteText.setText(app.ProgressTimeQQ + "分钟");
		}
		// authCodeType is read in findViews, so that method has to run before this one.
		if (authCodeType == 1) { //验证码登录
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}

		List<String> totalAddresslist = app.spUtils.getStringList("addr_trade_qq");
		// A saved selection narrows the list to one entry; if none matches, the whole stored list
		// is used.
		tradeAddresses = filterAddresses(totalAddresslist, app.spUtils.getString2("select_addr_trade_qq"));
	}

	@Override
	public void findViews() {
		this.rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);

		// Default 0 keeps the captcha row hidden.
		authCodeType = app.getMIniFile().getInt("LoginAuthCode", "authcode", 0);
		brokerNameText = this.rootView.findViewById(R.id.tv_qs);
		brokerIcon = this.rootView.findViewById(R.id.iv_qsicon);
		accountInput = this.rootView.findViewById(R.id.et_user);
		passwordInput = this.rootView.findViewById(R.id.et_pwd);
		accountTypeText = this.rootView.findViewById(R.id.tv_type);
		loginButton = this.rootView.findViewById(R.id.btn_login_trade);
		qqLoginLayout =this.rootView.findViewById(R.id.layout_loginqq_on);
		minuteText = this.rootView.findViewById(R.id.tv_loginqq_minute);
		userIcon = this.rootView.findViewById(R.id.iv_user);
		authCodeInput = this.rootView.findViewById(R.id.et_authCode);
		authCodeImage = this.rootView.findViewById(R.id.iv_authCode);
		authCodeLayout = this.rootView.findViewById(R.id.rl_login_authcode);
		clearButton = this.rootView.findViewById(R.id.tv_clear);
		fileStore = PreferenceHelper.getInstance(context);
		// Reloading the counter lets slot numbering continue across launches.
		app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");
		checkButton = this.rootView.findViewById(R.id.bt_check);
		accountInput.addTextChangedListener(accountWatcher);
		bindListeners();
	}

	private int countOccurrences(String line, String keyword) {
		// -2 marks the first pass and becomes 0 before the first search; after each hit the search
		// resumes one past it. Example: "a|b|c" with "|" finds positions 1 and 3 and returns 2,
		// and overlapping hits count, so "aaa" with "aa" gives 2.
		int index = -2;
		int occurrences = 0;
		while (index != -1) {
			if (index == -2) {
				index = -1;
			}
			index++;
			index = line.indexOf(keyword, index);
			if (index != -1) {
				occurrences++;
			}
		}
		return occurrences;
	}

	private void sendModifyPwd(String oldPwd, String newPwd, int pwdType) {
		// Sends the old and new passwords along with the stored login password; success comes back
		// as arg1 25.
		app.mTradeqqNet.setHandler(handler);
		ModfiyPwdBean bean = new ModfiyPwdBean();
		bean.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		bean.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		bean.pwd = oldPwd;
		bean.newPwd = newPwd;
		bean.pwdType = pwdType;
		app.mTradeqqNet.sendModifyPwd(bean);
	}

	@Override
	public void handleResultMessage(Message msg) {
		switch (msg.what) {
			// Connection failures dismiss loading, show the error dialog when the network is up or
			// a toast when it is down, then draw a new captcha.
			case 204: {
				dismissLoading();
				boolean flag = DeviceInfoUtil.isNetworkAvailable(context);
				if (flag) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
			}
			break;
			case 106:
				dismissLoading();
				// arg1 1 gets the error dialog; otherwise only a String obj is toasted.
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
				switch (msg.arg1) {
					case 0: {
						// The values read here are the ones stored on success in the arg1 1
						// branch.
						tradePwd = passwordInput.getText().toString().trim();
						newPassword = authCodeInput.getText().toString().trim();
						startLogin(accountName, tradePwd, accountType);
					}
					break;
					case 1: {
						dismissLoading();
						// The chosen modes and passwords are copied into mBasicInfo so later
						// requests and the session can use them.
						app.qqAccountInfo.mBasicInfo.safeType = authType;
						app.qqAccountInfo.mBasicInfo.accountType = accountType;
						app.qqAccountInfo.mBasicInfo.PassWord = tradePwd;
						app.qqAccountInfo.mBasicInfo.CommandPassWord = newPassword;
						// With qqSdxEnable off, the account hint and risk dialogs are skipped.
						if (app.qqSdxEnable) {
							final String accountHint = app.qqAccountInfo.mBasicInfo.AccountHint;
							if (!TextUtils.isEmpty(accountHint)) {
								Bundle bundle = new Bundle();
								bundle.putString("dialog_content", accountHint);
								bundle.putString("dialog_button", getString(R.string.ql_ok));
								final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
								dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
									@Override
									public void onButtonClick(SdxDialogFragment.DialogButton button) {
										dialog.dismiss();
										checkRiskInfo();
									}
								});
								dialog.show(getFragmentManager(), "accounthint");
							} else {
								checkRiskInfo();
							}
						} else {
							proceedLogin();
						}

					}
					break;
					case 25:
						// After a password change the session starts the same way as in
						// proceedLogin, with the new password stored as the command password.
						showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
						app.qqAccountInfo.mBasicInfo.CommandPassWord = newPassword;
						app.isTradeLogin = true;
						startTradeSession();
						//记录本次登录时间
						saveLoginTime();
						this.getActivity().finish();
						break;
					case 36: {
						DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
						RecordSet recordSet = (RecordSet) msg.obj;
						riskQuestions.clear();
						// getNumber(i) is called for each row before its fields are read. orderNum
						// counts from 1, giving titles such as "1、…", and questNo links each
						// question to its answers.
						int count = recordSet.getCount();
						for (int i = 0; i < count; i++) {
							recordSet.getNumber(i);
							int questNo = recordSet.getLength(682);
							String question = recordSet.getText(685);
							RiskCheckData data = new RiskCheckData();
							data.questNo = questNo;
							data.orderNum = i + 1;
							data.title = data.orderNum + "、" + question;
							riskQuestions.add(data);
						}
						fetchRiskQuestions(protocolIndex);
					}
					break;
					case 37: {
						DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
						RecordSet recordSet = (RecordSet) msg.obj;
						int count = recordSet.getCount();
						for (int i = 0; i < count; i++) {
							recordSet.getNumber(i);
							String answer = recordSet.getText(687);
							int questNo = recordSet.getLength(682);
							// Answers whose questNo matches no stored question are dropped.
							RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
							if (data != null) {
								data.chooseItem.add(answer);
							}
						}
						fetchRiskAnswers(protocolIndex);
					}
					break;
					case 39: {
						DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
						RecordSet recordSet = (RecordSet) msg.obj;
						// The paper name, protocolIndex, from_where 1 and the question list go to
						// RiskCheckActivity; any failure to start it is only printed.
						String paperName = recordSet.getText(693);
						try {
							Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("paper_title", paperName);
							bundle.putString("protical_index", protocolIndex);
							bundle.putInt("from_where", 1);
							bundle.putSerializable("paper_item", (Serializable) riskQuestions);
							intent.putExtras(bundle);
							getActivity().startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
				}
				break;
			case 102: {
				if (msg.obj instanceof String) {
					String errMsg = (String) msg.obj;
					// With qsdm 34 and a machine-binding message, it switches to mode 1 and
					// retries while loading stays up; since authType is then 1, this retry happens
					// only once.
					if (app.getMIniFile().getInt("login", "qsdm", 0) == 34
							&& errMsg.contains("您的账户已做过机器绑定") && authType != 1) {
						DebugLog.logError("您的账户已做过机器绑定");
						authType = 1;
						startLogin(accountName, tradePwd, accountType);
						break;
					}
					// A connection-failure text shows the error dialog and skips the captcha
					// refresh; other String messages only dismiss loading before the refresh.
					dismissLoading();
					if (errMsg.contains("连接交易服务器失败")) {
						showErrorDialog("连接交易服务器失败!");
						break;
					}
				}
				refreshAuthCode();
			}
			break;
			default:
				break;
		}
	}

	/**
	 * 安全方式选择
	 *
	 * @param authOptions
	 */
	private void showAuthTypeDialog(final SparseArray<AuthOption> authOptions) {
		// The current mode is preselected. The choice is saved under auth_code_qq so
		// updateAuthInput restores it, and picking mode 0 draws a fresh captcha.
		String[] items = new String[authOptions.size()];
		int choose = 0;
		for (int i = 0; i < authOptions.size(); i++) {
			if (authOptions.get(i).code == authType) {
				choose = i;
			}
			items[i] = authOptions.get(i).label;
		}
		MultiFunctionDialog dlg = new MultiFunctionDialog(this.getActivity());
		dlg.showListWithSelection(items, choose, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String content, int position) {
				app.spUtils.putInt("auth_code_qq", authOptions.get(position).code);
				authType = authOptions.get(position).code;
				if (authOptions.get(position).code == 0) {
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
				checkButton.setText(content);
			}
		});
		dlg.show();
	}


	private void showAccountTypeDialog(final SparseArray<AuthOption> accountTypes) {
		// The choice is saved under account_type_qq for initAccountConfig; code 7 picks the
		// customer-number label.
		String[] items = new String[accountTypes.size()];
		int choose = 0;
		for (int i = 0; i < accountTypes.size(); i++) {
			if (accountTypes.get(i).code == accountType) {
				choose = i;
			}
			items[i] = accountTypes.get(i).label;
		}
		MultiFunctionDialog dlg = new MultiFunctionDialog(this.getActivity());
		dlg.showListWithSelection(items, choose, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String content, int position) {
				app.spUtils.putInt("account_type_qq", accountTypes.get(position).code);
				accountType = accountTypes.get(position).code;
				if (accountTypes.get(position).code == 7) {
					accountTypeText.setText("账户类型(客户号)");
				} else {
					accountTypeText.setText("账户类型(资金账号)");
				}
			}
		});
		dlg.show();
	}

	/**
	 * 请求登录
	 *
	 * @param account
	 * @param tradePwd
	 * @param type
	 */
	public void startLogin(final String account, final String tradePwd, final int type) {
		// sendTradeLogin runs inside CallbackUtil.execute, and the IP is read inside that
		// callback.
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				sendTradeLogin(account, tradePwd, type, DeviceInfoUtil.getIpAddress());
			}
		});
	}

	/**
	 * 交易网络登录
	 *
	 * @param account
	 * @param tradePwd
	 * @param type
	 * @param ip
	 */
	private void sendTradeLogin(String account, String tradePwd, int type, String ip) {
		DebugLog.logInfo(TAG, "IMEI:" + app.IMEI);
		app.mTradeqqNet.setHandler(handler);
		TradeLoginBean bean = new TradeLoginBean();
		bean.type = type;
		bean.att = 6;
		bean.market = 0;
		bean.account = account;
		bean.tradePwd = tradePwd;
		bean.phone = app.spUtils.getString2("phone");
		bean.ip = ip;
		bean.mac = DeviceInfoUtil.getMacAddress2(context);
		bean.imei = app.IMEI;
		bean.imsi = app.IMSI;
		bean.iccid = app.ICCID;
		bean.lineNumber = app.LINENUMBER;
		bean.version = "V5.4.0.63(20210309)";
		bean.code_yyb = app.yybCode; // 营业部代码
		bean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
		// safeType is always authType; only mode 4 sends the typed auth input, while mode 0's
		// captcha is only checked locally.
		if (authType == 4) {
			bean.safeType = authType;
			String authpwd = authCodeInput.getText().toString().trim();
			bean.safePwd = authpwd;
		} else {
			bean.safeType = authType;
			bean.safePwd = "";
		}
		bean.fileVersion = app.fileVersion;
		app.mTradeqqNet.sendLogin(bean);
		Gson gson = new Gson();
		// The sent bean is also stored as JSON, encrypted, under qqlogin_info.
		app.spUtils.putEncryptedString("qqlogin_info", gson.toJson(bean));
	}

	private void showBroker(BrokersInfo bs) {
		brokerNameText.setText(bs.qsName);
		app.mBrokersInfo = bs;
		String imageName = "appicon_" + bs.qsdm;
		// A missing "appicon_<qsdm>" resource gives id 0, so the default login icon is used.
		int imgId = this.getResources().getIdentifier(imageName, "mipmap", context.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		brokerIcon.setImageResource(imgId == 0? R.mipmap.login_icon: imgId);
		HashSet<String> addrSet = new HashSet<>();
		String serverAddrList = app.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG, "serverAddrList="+serverAddrList);
			// The "|" count bounds the "addrN" lookups; e.g. three "|" tries addr1 to addr3,
			// stopping at the first empty entry. Entries naming the broker are kept unless they
			// contain "股票".
			int count = this.countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= count; i++) {
				String serveraddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(serveraddr)) {
					break;
				}
				if (serveraddr.contains(bs.qsName)) {
					if(serveraddr.contains("股票"))
						continue;
					DebugLog.logInfo(TAG, "serveraddr:"+serveraddr);
					// The whole entry is kept as the address; the HashSet drops
					// duplicates between the saved list and the bundled brokers.cfg list, so the
					// final order is not defined.
					addrSet.add(serveraddr);
				}
			}
		}
		IniFile application = new IniFile();
		String data = application.readAsset(context, "brokers.cfg");
		application.parse(data);

		String addr = application.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList="+addr);
		int count = this.countOccurrences(addr, "|");
		// The bundled brokers.cfg list is scanned the same way.
		for (int i = 1; i <= count; i++) {
			String localaddr = StringUtils.extractField(addr, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(localaddr)) {
				break;
			}
			if (localaddr.contains(bs.qsName)) {
				if(localaddr.contains("股票"))
					continue;
				DebugLog.logInfo(TAG, "localaddr:"+localaddr);
				addrSet.add(localaddr);
			}
		}
		final List<String> strings = new ArrayList<>();
		strings.addAll(addrSet);
		for(String last:strings) {
			DebugLog.logInfo(TAG, "Final addr--->"+last);
		}
		// The merged list replaces the stored addresses and tradeAddresses is narrowed again by
		// the saved selection.
		app.spUtils.putStringList(strings, "addr_trade_qq");
		tradeAddresses = filterAddresses(strings, app.spUtils.getString2("select_addr_trade_qq"));
		// The config is reset and reloaded before initAccountConfig, so the non-null tradeCfg it
		// reads belongs to the new broker.
		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();
		this.initAccountConfig();
	}
	/**
	 * Opens the broker list with startActivity, not for a result; onEvent handles BrokersEvent
	 * posts.
	 */
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId()) {
				case R.id.rl_account:
					startActivity(new Intent(QqTradeLoginFragment.this.context, QLSelectBrokersActivity.class));
					break;
				default:
					break;
			}
		}
	};

	private List<String> filterAddresses(List<String> original, String filter) {
		// Returns a one-element list with the first entry containing the filter. With an empty
		// filter or no match, the original list object itself is returned. Example: ["a|x","b|y"]
		// with "b" gives ["b|y"], and with "z" gives the input list.
		List<String> addrs = new ArrayList<>();
		search:
		{
			if (!TextUtils.isEmpty(filter)) {
				for (String value : original) {
					if (value.contains(filter)) {
						addrs.add(value);
						break search;
					}
				}
			}
		}
		if (addrs.size() == 0) {
			return original;
		}
		return addrs;
	}
}
