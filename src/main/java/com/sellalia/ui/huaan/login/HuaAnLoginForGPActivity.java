/*
 * Runs the stock-trading login screen. It reads the account, password and either a drawn captcha
 * or a token code, connects through app.mTradegpNet, sends a TradeLoginBean, and handles every
 * server reply in onMessage. After a successful login it may show an account hint and a
 * risk-disclosure dialog, and it may force a token-password change. It then saves the account,
 * login time and branch, and routes onward according to the caller's page code. The broker choice,
 * the trade config file and the branch list together decide which server addresses, account types,
 * safety modes and branch code go into the request.
 */
package com.sellalia.ui.huaan.login;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import com.sellalia.login.LoginForGPActivity;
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
 * 股票交易登录
 */
public class HuaAnLoginForGPActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The log tag comes from LoginForGPActivity's simple name, so entries from this screen are
	 * logged under that tag.
	 */
	private static final String LOG_TAG = LoginForGPActivity.class.getSimpleName();

	/**
	 * Static, so every instance shares it. initBranchSpinner fills it with "name,code" strings. A
	 * slot whose dep entry is empty stays null, and the adapter shows it as a blank row.
	 */
	private static String[] mYybName = null;//营业部名称列表
	private QlMobileApp mobileApp;

	/**
	 * One-character protocol index taken from QQBIniURL. It is reused for each step of the
	 * protocol, question and answer request chain and is passed on to RiskCheckActivity.
	 */
	private String protocolIndex;
	/**
	 * Caller page code from the "from_which_page" extra, -1 when absent. startTradeSession and
	 * setCancelResult branch on it.
	 */
	private int fromWhere = -1;
	private TextView mTxtTitle;//标题
	private TextView mIvBack;//返回
	/**
	 * Shows the account in masked form; the raw value is kept in zjzh.
	 */
	private EditText mEtAccount;//股票账户
	private EditText mEtPwd;//股票交易密码
	private TextView mTvType;//股票账户类型
	private Button mBtLoginTrade;//登录交易
	public Gson gson = new Gson();
	public PreferenceHelper userCache;
	private LinearLayout loginOnMinuteLayout;
	private TextView loginOnMinuteView;//自动登录
	LoginProgressPopup progressPopup;
	private ImageView mIvYybDown;//营业部下拉箭头
	private RelativeLayout mLayoutYyb;
	private Spinner mSpinnerYyb;//营业部下拉列表
	protected IniFile tradeZtIni;

	private ImageView mIvAccount;//账号管理
	private EditText mEtAuthCode;
	private ImageView mIvAuthCode;//验证码图片
	private RelativeLayout mLayoutAuthCode;
	private String mAuthCode;
	private Button mBtCheck;
	/**
	 * Type code of the chosen account type, sent as TradeLoginBean.type. Code 7 switches the label
	 * to the customer-number wording.
	 */
	private int accountType;
	/**
	 * Chosen safety mode. 0 means the local captcha is checked in checkAuthCode, 4 sends the typed
	 * code as safePwd, and 1 is forced by the bound-device retry in onMessage.
	 */
	private int safeType;
	/**
	 * Token password read at send time, or the new one after a change; it is copied into
	 * mBasicInfo.CommandPassWord.
	 */
	private String commandPwd;
	private TextView tvClear;
	private TextView mTxtQs;
	private ImageView mIvQs;
	/**
	 * Candidate trade-server addresses, narrowed by filterAddrs to the last used one when it can
	 * be found.
	 */
	private List<String> addrList;
	private DialogUtils dialog;
	/**
	 * True while the server chooser is open, so showErrorDialog does nothing during that time.
	 */
	private boolean isShowDialog;
	/**
	 * zjzh is the raw account behind the masked text, account is the value actually sent, and
	 * password is the trimmed password field.
	 */
	private String zjzh, account, password;


	@Override
	protected void initView() {

	}

	@Override
	protected void initParams() {
		fromWhere = getIntent().getIntExtra("from_which_page", -1);
		// authMode 1 turns on the captcha row in initListener and the captcha comparison in
		// checkAuthCode.
		authMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
		mTxtTitle = findViewById(R.id.tv_title);
		mIvBack = findViewById(R.id.tv_back);
		mTxtQs = findViewById(R.id.tv_qs);
		mIvQs = findViewById(R.id.iv_qsicon);
		mEtAccount = findViewById(R.id.et_user);
		mEtPwd = findViewById(R.id.et_pwd);
		mTvType = findViewById(R.id.tv_type);

		mBtLoginTrade = findViewById(R.id.btn_login_trade);
		loginOnMinuteLayout = findViewById(R.id.layout_logingp_on);
		loginOnMinuteView = findViewById(R.id.tv_logingp_minute);
		mSpinnerYyb = findViewById(R.id.spinner_yyb);
		TextView mTvYyb = findViewById(R.id.tv_yyb);
		mLayoutYyb = findViewById(R.id.rl_yyb_code);
		mIvYybDown = findViewById(R.id.iv_yyb2);
		mIvAccount = findViewById(R.id.iv_user);

		mEtAuthCode = findViewById(R.id.et_authCode);
		mIvAuthCode = findViewById(R.id.iv_authCode);
		mLayoutAuthCode = findViewById(R.id.rl_login_authcode);
		tvClear = findViewById(R.id.tv_clear);

		userCache = PreferenceHelper.getInstance(this);
		// Restores the highest saved account slot index, which saveAccount scans and then extends.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
		mBtCheck = findViewById(R.id.bt_check);
		mEtAccount.addTextChangedListener(accountWatcher);

	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// When the SMS switch is 1 and no phone number is stored, AuthCodeActivity opens first
		// with page code 10. A cancelled result from it closes this screen in onActivityResult.
		if (iniFile.getInt("SmsSwitch", "switch",0)== 1) {
			if(TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
				Intent intent = new Intent(HuaAnLoginForGPActivity.this, AuthCodeActivity.class);
				intent.putExtra("from_which_page", 10);
				startActivityForResult(intent, 1);
			}
		}
		setContentView(R.layout.ql_activity_login_gp);
		mobileApp = QlMobileApp.getInstance();
	}

	@Override
	protected void initListener() {
		// initBrokers may itself call applyBroker and then loadConfig. The loadConfig call below
		// runs again either way, so the account types and branches always reflect the current
		// trade config.
		initBrokers();
		loadConfig();
		mTxtTitle.setText(R.string.ql_gp_trade_login);
		String account_gp_zjzh = getIntent().getStringExtra("account_gp_zjzh");
		// The prefill order is the intent extra, then blank when opened from page 3, then the last
		// saved "account_gp".
		if(TextUtils.isEmpty(account_gp_zjzh)){
			if(fromWhere == 3){
				account_gp_zjzh = "";
			}else{
				account_gp_zjzh = app.spUtils.getString2("account_gp");
			}
		}
		zjzh = account_gp_zjzh;
		// The field shows the masked form. zjzh keeps the raw value so the login click can resolve
		// it through fallbackIfMasked.
		mEtAccount.setText(StringUtils.maskMiddle(account_gp_zjzh));
		mEtAccount.setSelection(mEtAccount.getText().toString().trim().length());

		// With captcha mode 1, a fresh code is drawn at once so the field can be checked on the
		// first login attempt.
		if (authMode == 1) {
			mLayoutAuthCode.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			mLayoutAuthCode.setVisibility(View.GONE);
		}
		//自动登录
		String accounttime = app.spUtils.getString2("ProgressTimeGP_progress");
		if(!TextUtils.isEmpty(accounttime)){
			loginOnMinuteView.setText(accounttime + "分钟");
			app.ProgressTimeGP = accounttime;
		}else {
			loginOnMinuteView.setText(app.ProgressTimeGP + "分钟");
		}
		// Prefers the server that was selected last time; if that address is not in the stored
		// list, the whole list is used.
		addrList = filterAddrs(app.spUtils.getStringList("addr_trade_gp"), app.spUtils.getString2("select_addr_trade_gp"));

	}

	/**
	 * Control Listener Settings
	 */
	@Override
	protected void initOther() {
		mIvBack.setOnClickListener(this);
		mBtLoginTrade.setOnClickListener(this);
		loginOnMinuteLayout.setOnClickListener(this);
		mLayoutYyb.setOnClickListener(this);
		mIvYybDown.setOnClickListener(this);
		mIvAccount.setOnClickListener(this);
		mIvAccount.setOnClickListener(this);
		mIvAuthCode.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		mBtCheck.setOnClickListener(this);
		tvClear.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled result closes this screen. That covers both AuthCodeActivity and
		// AccountManageActivity, since both were started with request code 1.
		if (resultCode == RESULT_CANCELED) {
			finish();
		} else if (resultCode == 0x241) {//选择股票账户
			zjzh = data.getStringExtra("account_gp_zjzh");
			mEtAccount.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
			mEtAccount.setSelection(mEtAccount.getText().toString().trim().length());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_login_trade://登录交易
				// The checks run in order: network, non-empty account, resolve masked text,
				// non-empty password, captcha, then permission. The first failure stops the
				// attempt with a toast.
				String account = mEtAccount.getText().toString().trim();
				password = mEtPwd.getText().toString().trim();
				if (!DeviceInfoUtil.isNetworkAvailable(this)) {
					showToast("请检查网络是否连接!");
					return;
				} else if (TextUtils.isEmpty(account)) {
					showToastMessage("输入账户不能为空！");
					return;
				}
				// fallbackIfMasked receives both the field text and zjzh, so the raw account
				// behind the masked display stays available.
				this.account = StringUtils.fallbackIfMasked(account, zjzh);
				if (TextUtils.isEmpty(password)) {
					showToastMessage("输入密码不能为空！");
					return;
				}
				if (!checkAuthCode()) {
					return;
				}
				// Without READ_PHONE_STATE, the login continues in onRequestPermissionsResult
				// under request code 122. Otherwise the device identifiers are read now and the
				// connection starts immediately.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission Denied");
					ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
				} else {
					DebugLog.logInfo(LOG_TAG, "READ_PHONE_STATE Permission 已授权");
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					startLogin(addrList);
				}
				break;
			case R.id.layout_logingp_on://自动登录
				// A minute value picked in the popup is shown, saved encrypted under
				// "ProgressTimeGP_progress", and put in app.ProgressTimeGP, which initListener
				// reads back on the next open.
				progressPopup = new LoginProgressPopup(this, 1);
				progressPopup.setAnimationStyle(R.style.PopupAnimation);
				if (progressPopup.isShowing()) {
					progressPopup.dismiss();
				} else {
					progressPopup.showAtLocation(loginOnMinuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
							10);
					progressPopup.isShowing();
					progressPopup
							.setListener(new LoginProgressPopup.OnLoginListener() {

								@Override
								public void onLogin(String mStr) {
									loginOnMinuteView.setText(mStr + "分钟");
									app.spUtils.putEncryptedString("ProgressTimeGP_progress", mStr);
									app.ProgressTimeGP = mStr;
								}
							});
				}
				break;
			case R.id.tv_back:
				// Tells the caller about the cancel before closing (see setCancelResult).
				setCancelResult();
				finish();
				break;
			case R.id.iv_yyb2:
				mSpinnerYyb.performClick();
				break;
			case R.id.iv_user://弹出账户管理界面
				Intent intent = new Intent(HuaAnLoginForGPActivity.this, AccountManageActivity.class);
				// Page code 14 marks the account manager's caller; a picked account returns as
				// result 0x241.
				intent.putExtra("from_which_page_account", 14);
				startActivityForResult(intent, 1);
				break;
			case R.id.iv_authCode:
				refreshAuthCode();
				break;
			case R.id.iv_accType:
				// Nothing is shown when the config lists one account type or none, since there is
				// no choice to make.
				if(accTypes.size()<=1)return;
				showAccTypePicker(accTypes);
				break;
			case R.id.bt_check://选择验证方式
				// As with account types, the picker only opens when at least two safety modes are
				// configured.
				if(authTypes.size()<=1 )return;
				showAuthTypePicker(authTypes);
				break;
			case R.id.tv_clear:
				mEtAccount.setText("");
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE stops screenshots and recordings of this window whenever the app config
		// disables screens on password pages.
		if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * Page 2 gets RESULT_CANCELED directly. Every other caller learns of the cancel through a
	 * LoginEvent(0) posted on EventBus.
	 */
	private void setCancelResult() {
		if (fromWhere == 2) {
			setResult(RESULT_CANCELED);
		} else {
			EventBus.getDefault().post(new LoginEvent(0));
		}
	}

	/**
	 * Receives the broker picked on the broker list screen. The code and name are saved so
	 * initBrokers can restore them next time; a null broker is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent event) {
		BrokersInfo mBrokersInfo = event.getBrokers();
		if (mBrokersInfo == null) {
			return;
		}
		applyBroker(mBrokersInfo);
		app.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
		app.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
	}

	/**
	 * Saves the account and then routes by caller: 2 and 9 get RESULT_OK, 10 gets 0x03dc, 5 opens
	 * LockUnlockActivity, 14 opens TradeActivity on tab index 1, and 18 forwards the incoming
	 * intent to QLPolicyTradeActivity. After routing it records the time and branch and closes.
	 */
	private void startTradeSession() {
		DebugLog.logInfo(LOG_TAG, "fromWhere:" + fromWhere);
		app.spUtils.putEncryptedString("account_gp", account);
		saveAccount();
		if (fromWhere == 2) {
			setResult(RESULT_OK);
		} else if (fromWhere == 3) {
			finish();
		} else if (fromWhere == 5) {
			Intent intent = new Intent(this, LockUnlockActivity.class);
			startActivity(intent);
		} else if (fromWhere == 10) {
			setResult(0x03dc);
		} else if (fromWhere == 9) {
			setResult(RESULT_OK);
		} else if (fromWhere == 14) {//跳到交易界面
			Intent _Intent = new Intent(HuaAnLoginForGPActivity.this,
					TradeActivity.class);
			_Intent.putExtra("trade_index", 1);
			startActivity(_Intent);
		} else if (fromWhere == 18) {//跳到策略交易界面
			// Strategy trading needs the options account and the stock account to share a holder
			// name. On a mismatch the stock login is dropped and pending requests are cancelled;
			// the method returns without saving the time or closing.
			if (!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)) {
				showToastMessage("期权与股票账户不一致");
				app.isGpLogin = false;
				app.mTradegpNet.cancelPending();
				return;
			}
			Intent _Intent = getIntent();
			_Intent.setClass(HuaAnLoginForGPActivity.this, QLPolicyTradeActivity.class);
			startActivity(_Intent);
		}
		saveLoginTime();
		saveBusinessCode();
		finish();
	}

	/**
	 * With no RiskInfo text the login goes straight on. Otherwise the dialog's button keys are
	 * read against ForceRiskBJ. Empty or "0" continues on any key except "0". "1" continues on
	 * keys 1 and 2 and opens the protocol on 3 and 4. "2" behaves like "1", but when MutualBJ is
	 * "1" it also sends the pressed key to the server, including key "0", which does not continue.
	 */
	private void showRiskInfo() {
		String str = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(str)) {
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", str);
			bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
			SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
			String forceBj = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
			sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
					sdxDialog.dismiss();
					if ((TextUtils.isEmpty(forceBj)) || ("0".equals(forceBj))) {
						if ("0".equals(dialogButton.key)) {
						} else {
							goNextLogin();
						}
					}
					if ("1".equals(forceBj)) {
						if ("0".equals(dialogButton.key)) {

						} else if (("1".equals(dialogButton.key))
								|| ("2".equals(dialogButton.key))) {
							goNextLogin();
						} else if (("3".equals(dialogButton.key))
								|| ("4".equals(dialogButton.key))) {//查看协议内容
							String url = HuaAnLoginForGPActivity.this.mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(url)) {
								// An "https" address also starts with "http", so the first test
								// alone sends every web address to the browser.
								if ((url.toLowerCase().startsWith("http")) || (url.toLowerCase().startsWith("https"))) {
									Intent mIntent = new Intent();
									mIntent.setAction("android.intent.action.VIEW");
									Uri mUri = Uri.parse(url);
									mIntent.setData(mUri);
									startActivity(mIntent);
								} else {
									try {
										// The index is the first character of the second
										// comma-separated field, so "x,3a" gives "3". A URL with
										// no second field, or an empty one, throws, and the catch
										// falls back to "1".
										protocolIndex = url.split(",")[1].substring(0, 1);
										DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
										// Starts a request chain: reply 36 leads to
										// requestQuestions, reply 37 to requestAnswers, and reply
										// 39 opens the risk questionnaire.
										requestProtocol(protocolIndex);
									} catch (Exception e) {
										protocolIndex = "1";
										DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
										requestProtocol(protocolIndex);
									}
								}
							}
						}
					}

					String mutualBj = HuaAnLoginForGPActivity.this.mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
					if ("2".equals(forceBj)) {
						if ("0".equals(dialogButton.key)) {
							if ("1".equals(mutualBj)) {
								sendMutualValue(dialogButton.key);
							}
						} else if (("1".equals(dialogButton.key))
								|| ("2".equals(dialogButton.key))) {
							if ("1".equals(mutualBj)) {
								sendMutualValue(dialogButton.key);
								goNextLogin();
							} else {
								goNextLogin();
							}

						} else if (("3".equals(dialogButton.key))
								|| ("4".equals(dialogButton.key))) {//查看协议内容
							String url = HuaAnLoginForGPActivity.this.mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(url)) {
								if ((url.toLowerCase().startsWith("http")) || (url.toLowerCase().startsWith("https"))) {
									Intent mIntent = new Intent();
									mIntent.setAction("android.intent.action.VIEW");
									Uri mUri = Uri.parse(url);
									mIntent.setData(mUri);
									startActivity(mIntent);
								} else {
									try {
										protocolIndex = url.split(",")[1].substring(0, 1);
										DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
										requestProtocol(protocolIndex);
									} catch (Exception e) {
										protocolIndex = "1";
										DebugLog.logDebug(LOG_TAG, "mutualInfoClick: " + protocolIndex);
										requestProtocol(protocolIndex);
									}
								}
							}
						}
					}
				}
			});
			sdxDialog.show(getSupportFragmentManager(), "riskInfo");
		} else {
			goNextLogin();
		}
	}

 
	/**
	 * Only safety mode 0 with captcha mode 1 is checked here; any other mode passes. The
	 * comparison is an exact String.equals, and a wrong entry draws a new code so the old one
	 * cannot be retried.
	 */
	private boolean checkAuthCode() {
		if (safeType  != 0) {
			return true;
		}
		String authCode = mEtAuthCode.getText().toString().trim();
		if (authMode == 1) {
			if (authCode.length() < 1) {
				showToast("请输入验证码!");
				return false;
			} else if (!mAuthCode.equals(authCode)) {
				showToast("验证码不正确!");
				refreshAuthCode();
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * 更换验证码
	 */
	private void refreshAuthCode() {
		// A new 4-character code replaces mAuthCode, which checkAuthCode compares against.
		mAuthCode = codeGenerator.generateCode(4);
		Drawable drawable = codeGenerator.createCaptchaImage(mAuthCode);
		mIvAuthCode.setBackgroundDrawable(drawable);
		(codeGenerator.createCaptchaImage(mAuthCode)).getBitmap().recycle();
		// In debug builds with safety mode 0 the field is prefilled with the code; in all other
		// cases it is cleared.
		if (QlMobileApp.getInstance().getIsDebug()) {
			if (safeType  == 0) {
				mEtAuthCode.setText(mAuthCode);
			}
		} else {
			mEtAuthCode.setText("");
		}
	}

	/**
	 * 获取营业部索引
	 *
	 * @return
	 */
	private int getBusinessCode() {
		// An int concatenated to "" is never empty, so the stored "Busines_Code" value is what
		// gets returned.
		String s = "" + app.spUtils.getInt("Busines_Code");
		return !TextUtils.isEmpty(s) ? app.spUtils.getInt("Busines_Code")
				: 0;
	}

	/**
	 * Jump to the next page
	 */
	private void goNextLogin() {
		// A loginType of "1" requires a token-password change first; startTradeSession then runs
		// only after reply 25.
		if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
			showChangePwdDialog();
		} else {
			app.isGpLogin = true;
			startTradeSession();
		}
	}

	/**
	 * Loaded lazily; applyBroker replaces it after resetting the configuration file for a new
	 * broker.
	 */
	private IniFile tradeCfg = null;
	/**
	 * Both arrays are keyed by position 0..n-1 in config order, which the pickers rely on when
	 * they read get(i).
	 */
	private SparseArray<AuthTypeItem> accTypes = new SparseArray<>();
	private SparseArray<AuthTypeItem> authTypes = new SparseArray<>();

	private void loadConfig() {
		if (tradeCfg == null) tradeCfg = app.getTradeCfg();


		//账号类型
		String authModeStr = tradeCfg.getValue("login", "账号类型", "");
		String safeModeStr = tradeCfg.getValue("login", "安全方式", "");
		app.fileVersion = tradeCfg.getValue("base", "ver", "");
		String[] modeStrs = authModeStr.split("\\|");
		accTypes.clear();
		if (modeStrs.length > 0) {
			for (int i = 0; i < modeStrs.length; i++) {
				AuthTypeItem authTypeItem = new AuthTypeItem();
				authTypeItem.label = StringUtils.extractToken(modeStrs[i], 1, ',');
				authTypeItem.type = StringUtils.parseIntAtIndex(modeStrs[i], 2, ',');
				StringUtils.parseIntAtIndex(modeStrs[i], 3, ',');
				accTypes.put(i, authTypeItem);
			}
		}
		// The saved account type wins; without one, the first configured type is used.
		int at = app.spUtils.getIntWithDefault("account_type_gp", -1);
		if (at == -1)
			at = accTypes.get(0).type;
		if (at == 7) {
			mTvType.setText("账户类型(客户号)");
		} else {
			mTvType.setText("账户类型(资金账号)");
		}
		accountType = at;

		//安全认证方式
		String[] safeModeStrs = safeModeStr.split("\\|");
		authTypes.clear();
		if (modeStrs.length > 0) {
			for (int i = 0; i < safeModeStrs.length; i++) {
				AuthTypeItem authTypeItem = new AuthTypeItem();
				authTypeItem.label = StringUtils.extractToken(safeModeStrs[i], 1, ',');
				authTypeItem.type = StringUtils.parseIntAtIndex(safeModeStrs[i], 3, ',');
				StringUtils.parseIntAtIndex(safeModeStrs[i], 2, ',');
				authTypes.put(i, authTypeItem);
			}
		}
		// updateAuthUi must run after authTypes is rebuilt, because it picks the safety mode from
		// that array.
		updateAuthUi();
		//营业部
		initBranchSpinner();
	}

	/**
	 * Slots GP_Account0..GP_Account{COUNTGP} are scanned and the first one holding this account
	 * name is removed, so the same account is not kept twice. For example, with COUNTGP 2, slots 0
	 * to 2 are checked and the new record goes into GP_Account3.
	 */
	private void saveAccount() {
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			Account accountTemp = AccountStore.loadAccount(gson, userCache, "GP_Account" + i);
			if (accountTemp != null && TextUtils.equals(accountTemp.accName, account)) {
				AccountStore.removeAccount(userCache, "GP_Account" + i);
				break;
			}
		}
		saveAccountInfo();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}

	/**
	 * The safety mode is the saved "auth_code_gp" value or the first entry's type. A single
	 * configured mode forces its own type. Mode 0 shows the captcha image; any other mode hides it
	 * and makes the field a numeric password. With no modes configured, safeType is left as it
	 * was.
	 */
	private void updateAuthUi() {
		if (authTypes.size() > 0 ) {
			int at = app.spUtils.getIntWithDefault("auth_code_gp", - 1 );
			if (at == - 1 ) {
				at = authTypes.get(0).type;
			}
			if ( authTypes.size( ) == 1 ) {
				at = authTypes.get(0).type;
				if ( authTypes.get(0).type== 0 ) {
					mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					mBtCheck.setVisibility(View.GONE);
					mIvAuthCode.setVisibility(View.VISIBLE);
					mEtAuthCode.setHint("请输入验证码" );
				} else {
					mIvAuthCode.setVisibility(View.GONE);
					mBtCheck.setVisibility(View.VISIBLE);
					mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					mEtAuthCode.setHint("请口令验证码" );
					mEtAuthCode.setText("" );
					mBtCheck.setText(authTypes.get(0).label);
				}
			} else {
				// The chooser button takes the label of the configured entry whose type matches
				// the mode picked above.
				for (int i = 0; i < authTypes.size(); i++) {
					if (authTypes.get(i).type == at) {
						mBtCheck.setText(authTypes.get(i).label);
						break;
					}
				}
				if (at == 0) {

					mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					mIvAuthCode.setVisibility(View.VISIBLE);
					mBtCheck.setVisibility(View.VISIBLE);
					mEtAuthCode.setHint("请输入验证码" );
				} else {

					mIvAuthCode.setVisibility(View.GONE);
					mBtCheck.setVisibility(View.VISIBLE);

					mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					mEtAuthCode.setHint("请输入口令验证码" );
					mEtAuthCode.setText("" );
				}
			}
			safeType = at;
		}
	}

	/**
	 * 保存营业部索引
	 */
	private void saveBusinessCode() {
		// The branch index is saved only when branch selection is enabled. branchIndex itself is
		// set by the adapter while it draws the selected row.
		if (businessFlag == 1) {
			app.spUtils.putInt("Busines_Code", branchIndex);
		}
	}

	/**
	 * Save account
	 */
	private void saveAccountInfo() {
		// The counter is increased before writing, so the new record lands in the next free slot
		// number even if saveAccount removed an older slot.
		app.COUNTGP++;
		Account account = new Account();
		String name = this.account;
		String pwd = this.password;
		account.accName = name;
		account.accPwd = pwd;
		List<AccountInfo.StockHolderInfo> gdzhList = app.gpAccountInfo.gdzhList;
		// Each shareholder account from the login reply is saved with the record as a Shares
		// entry.
		for (AccountInfo.StockHolderInfo stockInfo : gdzhList) {
			String temp = stockInfo.gdzh;
			Shares shares = new Shares();
			shares.shaName = temp;
			account.lst.add(shares);
		}
		AccountStore.saveAccount(account, gson, userCache, "GP_Account" + app.COUNTGP);
	}

	/**
	 * 记录登录时间
	 */
	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		// The login time is saved encrypted under "login_time_gp" as a yyyy-MM-dd HH:mm:ss string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String timelogin = formatter.format(curDate);
		DebugLog.logError("当前时间：" + timelogin);
		app.spUtils.putEncryptedString("login_time_gp", "" + timelogin);
	}

	/**
	 * 是否需要选择营业部
	 */
	private int businessFlag = -1;
	private String branchCurrent = "";
	private BranchSpinnerAdapter branchAdapter = null;
	private int branchIndex = -1;

	/**
	 * Branch Spinner Setting
	 */
	private void initBranchSpinner() {
		if (tradeCfg == null) tradeCfg = app.getTradeCfg();
		// Branch selection is on only when the config value is exactly "yes"; a missing key means
		// "no".
		String isUpptr = tradeCfg.getValue("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(isUpptr, "yes")) {//是否需要选择营业部
			businessFlag = 1;
		} else {
			businessFlag = -1;
		}
		if (businessFlag == 1) {
			mLayoutYyb.setVisibility(View.VISIBLE);
			tradeZtIni = app.getTradZtMIniFile();
			// DepAccount gives the entry count, and keys dep1..depN are read. Each entry keeps
			// token 1 as the name and token 3 as the code, joined as "name,code".
			int count = tradeZtIni.getInt("trade_zhongtai", "DepAccount", 0);
			mYybName = new String[count];
			for (int i = 0; i < count; i++) {
				String key = "dep" + (i + 1);
				String tempKey = tradeZtIni.getValue("trade_zhongtai", key, "");
				if (tempKey.length() > 0) {
					String name = StringUtils.extractToken(tempKey, 1, ',');
					int code = StringUtils.parseIntAtIndex(tempKey, 3, ',');
					mYybName[i] = name + "," + code;
				}

			}
			branchAdapter = new BranchSpinnerAdapter();
			mSpinnerYyb.setAdapter(branchAdapter);
			// Restores the previously saved branch position.
			mSpinnerYyb.setSelection(getBusinessCode());
		} else {
			mLayoutYyb.setVisibility(View.GONE);
		}
	}

	/**
	 * Lists the branch names. When the row at the spinner's selected position is drawn, it records
	 * that branch and sets app.yybCode, which doTradeLogin sends as code_yyb.
	 */
	private class BranchSpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mYybName == null ? 0 : mYybName.length;
		}

		@Override
		public Object getItem(int item) {
			return item;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		// 显示营业部名称，并记录当前营业部代码
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BranchViewHolder mBranchViewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(appContext).inflate(
						R.layout.ql_spinner_yyb_item, parent,false);
				mBranchViewHolder = new BranchViewHolder();
				mBranchViewHolder.textView = convertView
						.findViewById(R.id.tv_text);
				convertView.setTag(mBranchViewHolder);
			} else {
				mBranchViewHolder = (BranchViewHolder) convertView.getTag();
			}
			// A null entry is split as "", so it draws an empty row and is never recorded as the
			// current branch.
			String[] yybCode = (mYybName[position] == null ? "" : mYybName[position]).split(",");
			if (position == mSpinnerYyb.getSelectedItemPosition() && mYybName[position] != null) {
				branchCurrent = mYybName[position];
				branchIndex = position;
				app.yybCode = yybCode[1];
			}
			mBranchViewHolder.textView.setText("" + yybCode[0]);
			return convertView;
		}

		public final class BranchViewHolder {
			public TextView textView;
		}

	}

	/**
	 * Counts the matches of target by searching again one character after each hit. The -2
	 * sentinel makes the first search start at 0. For example, "a|b|c" with "|" gives 2, and an
	 * empty text gives 0.
	 */
	private int countOccurrences(String text, String target) {
		int count = 0, start = -2;
		while (start != -1) {
			start = start == -2 ? -1 : start;
			start = text.indexOf(target, start + 1);
			if ( start != -1 ) {
				count++;
			}
		}
		return count;
	}



	/**
	 * One parsed config entry: the label shown in pickers and the numeric type code it stands for.
	 */
	private class AuthTypeItem {
		public String label = "";
		public int type;

	}

	/**
	 * Preselects the entry whose type equals safeType; if several match, the last one wins, and 0
	 * is used if none do. A choice is saved as "auth_code_gp" and updates the field. Mode 0 also
	 * draws a fresh captcha.
	 */
	private void showAuthTypePicker(final SparseArray<AuthTypeItem> safeTypes) {
		String[] items = new String[safeTypes.size()];
		int at = 0;
		for (int i = 0; i < safeTypes.size(); i++) {
			if ( safeTypes.get(i).type == safeType ) {
				at = i;
			}
			items[i] = safeTypes.get(i).label;
		}
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, at, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int pos) {
				app.spUtils.putInt("auth_code_gp", safeTypes.get(pos).type);
				safeType = safeTypes.get(pos).type;
				if( safeTypes.get(pos).type == 0 ) {
					mIvAuthCode.setVisibility(View.VISIBLE);
					mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					mEtAuthCode.setHint("请输入验证码" );
					refreshAuthCode();
				} else {
					mIvAuthCode.setVisibility(View.GONE);
					mEtAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					mEtAuthCode.setHint("请输入口令验证码" );
					mEtAuthCode.setText("" );
				}

				mBtCheck.setText(item);
			}
		});
		dialog.show();
	}

	/**
	 * Preselects the entry matching accountType. A choice is saved as "account_type_gp" and swaps
	 * the label between the customer-number and fund-account wording.
	 */
	private void showAccTypePicker(final SparseArray<AuthTypeItem> accountTypes) {
		String[] items = new String[accountTypes.size()];
		int at = 0;
		for (int i = 0; i < accountTypes.size(); i++) {
			if ( accountTypes.get(i).type == accountType ) {
				at = i;
			}
			items[i] = accountTypes.get(i).label;
		}
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, at, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int pos) {
				app.spUtils.putInt("account_type_gp", accountTypes.get(pos).type);
				accountType = accountTypes.get(pos).type;
				if( accountTypes.get(pos).type == 7 ) {
					mTvType.setText("账户类型(客户号)");
				} else {

					mTvType.setText("账户类型(资金账号)");

				}
			}
		});
		dialog.show();
	}


	/**
	 * The send runs inside CallbackUtil.execute, and the IP address is read when the callback
	 * runs.
	 */
	public void loginTrade(final String accountNo, final String tradePwd, final int escrowcode) {

		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				doTradeLogin(accountNo, tradePwd, escrowcode,DeviceInfoUtil.getIpAddress());
			}
		});
	}

	private void doTradeLogin(String accountNo, String tradePwd, int escrowcode,String IpAddress) {
		// Points the network layer's replies at this screen's handler so they arrive in onMessage.
		app.mTradegpNet.setHandler(handler);
		TradeLoginBean loginInfo = new TradeLoginBean();
		loginInfo.type = escrowcode;//账户类型
		loginInfo.att = 0;
		loginInfo.market = 0;
		loginInfo.account = accountNo;//交易账号
		loginInfo.tradePwd = tradePwd;//交易密码
		loginInfo.phone = app.spUtils.getString2("phone");
		loginInfo.ip = IpAddress;
		loginInfo.mac = DeviceInfoUtil.getMacAddress2(this);
		loginInfo.imei = app.IMEI;
		loginInfo.imsi = app.IMSI;
		loginInfo.iccid = app.ICCID;
		loginInfo.lineNumber = app.LINENUMBER;
		loginInfo.version = "V5.4.0.63(20210309)";//固定值
		loginInfo.code_yyb = app.yybCode;
		loginInfo.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
		// Only safety mode 4 sends the typed code as safePwd; every other mode sends an empty one.
		if (safeType  == 4) {
			loginInfo.safeType = safeType ;
			loginInfo.safePwd = mEtAuthCode.getText().toString().trim();
		} else {
			loginInfo.safeType = safeType ;
			loginInfo.safePwd = "";
		}
		loginInfo.fileVersion= app.fileVersion;
		app.mTradegpNet.login(loginInfo);
		// The whole request bean is saved as JSON under the encrypted key "gplogin_info".
		app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(loginInfo));
	}


	/**
	 * Network requests to start login
	 */
	private void startLogin(List<String> addrList) {
		// Clearing the flag lets connection-failure dialogs show again for this attempt.
		isShowDialog = false;
		showLoading("登录中，请稍侯...");
		// initGpTradeNet builds the connection from the given addresses; if it yields no client,
		// the attempt ends with a toast.
		app.initGpTradeNet(addrList);
		//连接地址异常,直接提示并返回
		if (null == app.mTradegpNet) {
			Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradegpNet.setHandler(handler);
		DebugLog.logInfo(LOG_TAG, "是否断开连接：" + app.mTradegpNet.checkWorker());
		// The connect call chosen depends on checkWorker. Either way, a successful connection
		// comes back as message 100 with arg1 0, and only then is the login sent.
		if (false == app.mTradegpNet.checkWorker()) {
			app.mTradegpNet.connectWithVersion();
		} else {
			app.mTradegpNet.connectTrade("20090514.01");
		}
	}

 
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			// 107 ends the attempt. With arg1 1 it shows the server-failure dialog; otherwise it
			// toasts any text payload. The captcha is redrawn in both cases.
			case 107:
				app.isGpLogin = false;
				dismissLoading();
				if (msg.arg1 != 1) {
					if (msg.obj instanceof String) {
						showToastMessage((String) (msg.obj));
					}
				} else {
					showErrorDialog("连接交易服务器失败!");
				}
				refreshAuthCode();
				break;
			case 100:
				// The password and token code are read from the fields again at send time, while
				// account keeps the value resolved on the click.
				if (msg.arg1 == 0) {//连接成功，发送登录
					password = mEtPwd.getText().toString().trim();
					commandPwd = mEtAuthCode.getText().toString().trim();
					loginTrade(account, password, accountType);
				} else if (msg.arg1 == 1) {//登录成功
					dismissLoading();
					// The chosen settings and passwords are copied into the account info, where
					// later protocol and password-change requests read PassWord.
					app.gpAccountInfo.mBasicInfo.safeType = safeType ;
					app.gpAccountInfo.mBasicInfo.accountType = accountType;
					app.gpAccountInfo.mBasicInfo.PassWord = password;
					app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					// When gpSdxEnable is set, the account hint, if any, is confirmed first, then
					// the risk disclosure; otherwise the login goes straight on.
					if (mobileApp.gpSdxEnable) {
						String accounthint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
						if (!TextUtils.isEmpty(accounthint)) {
							Bundle bundle = new Bundle();
							bundle.putString("dialog_content", accounthint);
							bundle.putString("dialog_button", getString(R.string.ql_ok));
							SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
							sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
								@Override
								public void onButtonClick(SdxDialogFragment.DialogButton dialogButton) {
									sdxDialog.dismiss();
									showRiskInfo();
								}
							});
							sdxDialog.show(getSupportFragmentManager(), "accounthint");
						} else {
							showRiskInfo();
						}
					} else {
						goNextLogin();
					}
				} else if (msg.arg1 == 25) {//修改口令成功
					showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					app.isGpLogin = true;
  					startTradeSession();
					//保存登录时间
					saveLoginTime();
					//保存营业部索引
					saveBusinessCode();
					finish();
				} else if (msg.arg1 == 36) {//取试题信息成功
					DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试题信息成功");
					RecordSet rs = (RecordSet) msg.obj;
					riskQuestions.clear();
					int count = rs.getCount();
					for (int i = 0; i < count; i++) {
						rs.getNumber(i);
						int questNo = rs.getLength(682);
						String title = rs.getText(685);
						int questType = rs.getLength(683);

						RiskCheckData data = new RiskCheckData();
						data.questNo = questNo;
						data.orderNum = i + 1;
						data.questType = questType;
						data.title = data.orderNum + "、" + title;
						riskQuestions.add(data);
					}
					requestQuestions(protocolIndex);
				} else if (msg.arg1 == 37) {//取答案信息成功
					DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取取答案信息成功");
					RecordSet rs = (RecordSet) msg.obj;
					int count = rs.getCount();
					for (int i = 0; i < count; i++) {
						rs.getNumber(i);
						String chooseItem = rs.getText(687);
						int questNo = rs.getLength(682);
						RiskCheckData data = RiskCheckData.getDataFromQuestNo(questNo, riskQuestions);
						if (data != null) {

							data.chooseItem.add(chooseItem);
						}
					}
					requestAnswers(protocolIndex);
				} else if (msg.arg1 == 39) {//取试卷信息成功
					DebugLog.logError(LOG_TAG, "handlerRecvMsg: 取试卷信息成功");
					RecordSet rs = (RecordSet) msg.obj;
					String title = rs.getText(693);
					try {
						Intent intent;
						intent = new Intent(HuaAnLoginForGPActivity.this, RiskCheckActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("paper_title", title);
						bundle.putString("protical_index", protocolIndex);
						bundle.putInt("from_where", 2);
						bundle.putSerializable("paper_item", (Serializable) riskQuestions);
						intent.putExtras(bundle);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
 				break;
			// 205 tells a missing network apart from an unreachable server, and only the server
			// case offers the server chooser.
			case 205:
				dismissLoading();
				if (DeviceInfoUtil.isNetworkAvailable(activity)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
				break;
  			case 102:
				// 102 carries server error text and is skipped when isSubHandError is set.
				if (msg.obj instanceof String && !isSubHandError) {
					String errorMsg = (String) msg.obj;
					// With broker code 34 and the bound-device error, the login is resent once in
					// safety mode 1. The safeType != 1 check stops it from retrying without end.
					if (iniFile.getInt("login", "qsdm", 0) == 34 && errorMsg.contains("您的账户已做过机器绑定") && safeType != 1) {
						DebugLog.logError("您的账户已做过机器绑定");
						safeType = 1;
						loginTrade(account, password, accountType);
						return;
					}
					dismissLoading();
					// Disconnect text goes to the dialog that offers the server chooser. Other
					// errors only toast when no error dialog is already open.
					if (errorMsg.contains("连接交易服务器失败")) {//单独判断断线
 						showErrorDialog("连接交易服务器失败!");
						return;
					} else if (dialog == null || !dialog.isShowing()) {
						showToast((String) (msg.obj));
					}
				}
				refreshAuthCode();
				break;
			default:
				break;
		}
	}
	/**
	 * 账户输入框有内容时显示清除按钮
	 */
	TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
			// The clear button is shown only while the account field has text.
			if (s.length() > 0) {//判断edittext是否有信息
				tvClear.setVisibility(View.VISIBLE);
			} else {
				//无信息
				tvClear.setVisibility(View.GONE);

			}
		}
	};
	/**
	 * Opens the broker list; the broker picked there comes back as a BrokersEvent.
	 */
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.rl_account:
					startActivity(new Intent(appContext, QLSelectBrokersActivity.class));
					break;
			}
		}
	};

	/**
	 * 恢复上次选择的券商，未选择时提示选择
	 */
	public void initBrokers() {
		// Runs only when the ini broker code is 0; a missing key returns -1, which also skips this
		// setup.
		if (iniFile.getInt("login", "qsdm", -1) != 0) {
			return;
		}
		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			applyBroker(app.mBrokersInfo);
		} else {
			mTxtQs.setText("请选择券商");
		}
		findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row stays clickable while no broker is set or no trade login is active.
		if (app.mBrokersInfo == null || !app.isTradeLogin) {
			findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	private void applyBroker( BrokersInfo brokers ) {
		mTxtQs.setText(brokers.qsName);
		app.mBrokersInfo = brokers;
		// The icon resource is looked up by name "appicon_<qsdm>"; an id of 0 means there is none,
		// so the default login icon is used.
		String resName = "appicon_" + brokers.qsdm;

		int imgId = getResources().getIdentifier(resName, "mipmap", appContext.getPackageName());
		DebugLog.logInfo(LOG_TAG,"imgId:" + imgId);
		mIvQs.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId);

		Set<String> addrSet = new HashSet<String>();
		String addrList = app.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(addrList)) {
			DebugLog.logInfo(LOG_TAG, "serverAddrList=" + addrList);

			// The number of "|" characters gives how many keys, addr1..addrN, are read. Reading
			// stops at the first empty value, and only entries that contain the broker name and
			// not "期权" are kept.
			int count = countOccurrences(addrList, "|");
			for (int i = 1; i <= count; i++) {
				String addr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
				if (!TextUtils.isEmpty(addr)) {
					if (addr.contains(brokers.qsName) && !addr.contains("期权")) {
						DebugLog.logInfo(LOG_TAG, "serveraddr:" + addr);
						addrSet.add(addr);
					}
				} else {
					break;
				}
			}
		}
		// The bundled brokers.cfg list is read the same way and merged into the same set, so an
		// address found in both sources is kept once.
		IniFile iniConfig = new IniFile();
		iniConfig.parse(iniConfig.readAsset(appContext, "brokers.cfg"));
		String addr_list = iniConfig.getValue("addr_list", "add", "");
		DebugLog.logInfo(LOG_TAG, "addrList=" + addr_list);
		int count = countOccurrences(addr_list, "|");
		for (int i = 1; i <= count; i++) {
			String addr = StringUtils.extractField(addr_list, "addr" + i, '=', ',');
			if (!TextUtils.isEmpty(addr)) {
				if (addr.contains(brokers.qsName) && !addr.contains("期权")) {
					DebugLog.logInfo(LOG_TAG, "localaddr:" + addr);
					addrSet.add(addr);
				}
			} else {
				break;
			}
		}
		// The list order follows the HashSet's iteration, not the order in either source.
		List<String> trueAddrList = new ArrayList<String>();
		trueAddrList.addAll(addrSet);

		for (String addr : trueAddrList) {
			DebugLog.logInfo(LOG_TAG, "Final addr--->" + addr);
		}
		app.spUtils.putStringList(trueAddrList, "addr_trade_gp");
		// The merged list is saved, then narrowed to the last-used server for this screen.
		this.addrList = filterAddrs(trueAddrList, app.spUtils.getString2("select_addr_trade_gp"));
		DebugLog.logInfo(LOG_TAG, "读取配置文件:" + "trade_server" + brokers.qsdm + ".ini");
 		// The configuration file is reset and reloaded, so account types, safety modes and
 		// branches follow the new broker.
 		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();
		loadConfig();
	}

	/**
	 * 默认使用上次连接成功地址
	 */
	private List<String> filterAddrs( List<String> addrs, String addrLast ) {
		List<String> results = new ArrayList<>();
		if ( !TextUtils.isEmpty( addrLast ) ) {
			for ( String item : addrs ) {
				if ( item.contains( addrLast ) ) {
					results.add( item );
					break;
				}
			}
		}
		return results.size( ) == 0 ? addrs : results;
	}

	/**
	 * 服务器接连接失败，显示选择服务器对话框
	 */
	private void showAddrDialog() {
		String zbAddr = this.app.mConnectAddress.gpAddress;
		List<String> addrList = this.app.spUtils.getStringList("addr_trade_gp");
		if ((addrList == null) || (addrList.size() < 1)) return;
		List<String> items = new ArrayList<>();
		int committNull = 0;//默认选中第一个
		for (int i = 0; i < addrList.size(); i++) {
			String item=StringUtils.extractToken( addrList.get(i),2,'|');
			if (TextUtils.equals(addrList.get(i), zbAddr)) {
				item = item + " (当前连接服务器)";
				committNull = i;
			}
			items.add(item);
		}
		isShowDialog = true;
		SingleChoiceDialog addrDialog = new SingleChoiceDialog(this);
		addrDialog.setDialogTitle("选择交易服务器");
		addrDialog.setData(items, committNull, new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(String selected, int pos) {
				List<String> tempAdd = new ArrayList<>();
				tempAdd.add(addrList.get(pos));
				DebugLog.logInfo("address==选择==>" + tempAdd.get(0));
				startLogin(tempAdd);
				isShowDialog = false;
			}
		});
		// Any dismissal clears the flag, so later errors can show their dialog again.
		addrDialog.setOnDismissListener(d -> isShowDialog = false);
		addrDialog.show();
	}

	/**
	 * 服务器重连失败，提示
	 */
	private void showErrorDialog(String errorMsg) {
		// Skipped while the server chooser is open. An existing error dialog is closed before the
		// new one replaces it.
		if (isShowDialog) {
			return;
		}
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
				dialog.dismiss();
				dialog = null;
			}
			dialog = new DialogUtils(this, "提示", errorMsg, null, true);
			dialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialog.dismiss();
				}

				@Override
				public void onClickOk() {
					showAddrDialog();
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			DebugLog.logError(LOG_TAG + "--->DialogShow:" + e.toString());
		}
	}

	/**
	 * Cleared and filled on reply 36, extended with choices on 37, and passed as Serializable on
	 * 39.
	 */
	private List<RiskCheckData> riskQuestions = new ArrayList<>();

	/**
	 * Sends the pressed risk-dialog button key together with the fund account and login password.
	 */
	private void sendMutualValue(String mutualValue) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.mutualValue = mutualValue;
		mobileApp.mTradegpNet.querySdxG(sdxInfo);
	}

	/**
	 * The first of three protocol requests; each one points replies back here so the chain
	 * continues in onMessage.
	 */
	private void requestProtocol(String tempIndex) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = tempIndex;
		mobileApp.mTradegpNet.querySdxE(sdxInfo);
	}

	private void requestQuestions(String tempIndex) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = tempIndex;
		mobileApp.mTradegpNet.querySdxD(sdxInfo);
	}

	private void requestAnswers(String tempIndex) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = tempIndex;
		mobileApp.mTradegpNet.querySdxB(sdxInfo);
	}
	/**
	 * 修改口令
	 */
	private void showChangePwdDialog() {
		View customView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.setDialogTitle("修改口令");
		dialog.showCustomView(customView, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int pos) {
				modfiyPwd(customView);
			}
		});
		dialog.show();
	}
	/**
	 * All three fields must be non-empty, and the new and confirm values must match. The new value
	 * goes into commandPwd before sending so that reply 25 can store it.
	 */
	public void modfiyPwd(View customView) {
		EditText oldPwd = customView.findViewById(R.id.et_pwd);
		EditText newPwd = customView.findViewById(R.id.et_newPwd);
		EditText confirmPwd = customView.findViewById(R.id.et_confirmPwd);

		String oldPwdStr = oldPwd.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwdStr)) {
			showToastMessage("请输入原密码");
			return;
		}
		String newPwdStr = newPwd.getText().toString().trim();
		if (TextUtils.isEmpty(newPwdStr)) {
			showToastMessage("请输入新密码");
			return;
		}
		String confirmPwdStr = confirmPwd.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwdStr)) {
			showToastMessage("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(newPwdStr, confirmPwdStr)) {
			showToastMessage("新密码与确认密码不一致,请重新输入");
			return;
		}
		commandPwd = newPwdStr;
		sendModifyPwd(oldPwdStr, newPwdStr, 4);
	}

	/**
	 * Sent with the fund account and login password from the current login; the reply arrives as
	 * message 100 with arg1 25.
	 */
	private void sendModifyPwd(String oldCmdPwd, String newCmdPwd, int pwdType) {
		app.mTradegpNet.setHandler(handler);
		ModfiyPwdBean bean = new ModfiyPwdBean();
		bean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		bean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;

		bean.pwd = oldCmdPwd;
		bean.newPwd = newCmdPwd;
		bean.pwdType = pwdType;
		app.mTradegpNet.changePassword(bean);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// The login starts whether or not the permission was granted. A denial sends fixed
			// placeholder strings for IMEI and IMSI and empty ICCID and line number.
			case 122: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED
						) {
					app.IMEI = DeviceInfoUtil.getImei(activity);
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					startLogin(addrList);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					startLogin(addrList);
				}
				return;
			}
		}
	}

	/**
	 * Stays -1 until initParams reads the ini; only 1 enables the captcha.
	 */
	private int authMode = -1;

	private CaptchaGenerator codeGenerator = new CaptchaGenerator();

}
