/*
 * Runs the stock-trade login screen: at start-up it reads the trade config to build the
 * account-type and verification choices (and, when configured, a department spinner), fills in the
 * remembered account in masked form, and computes the server address list. A login click checks
 * the inputs, collects device identifiers (asking for the phone-state permission first if needed)
 * and calls connectTradeServer. Replies from app.mTradegpNet arrive in onMessage: a message 100
 * with arg1 0 sends the login through loginWithAccount, and arg1 1 leads through optional hint and
 * risk dialogs to handleLoginType and then onTradeLoginSuccess, which saves the account and routes
 * by fromWhichPage. The fields account, tradePwd, accountType, safeType and commandPwd are set
 * before a request and read again in these asynchronous replies. Picking a broker (onEvent)
 * rebuilds the addresses and reloads the config-driven options.
 */
package com.sellalia.ui.login;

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
import com.sellalia.login.LoginForQQActivity;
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
import com.sellalia.zhdc.ui.activity.ZhdcStructureZuHeActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every clickable view on the form is routed to the single onClick switch below; only the broker
 * row uses its own listener.
 */
public class XiBuEtfLoginForGPActivity extends BaseActivity implements View.OnClickListener {
	private QlMobileApp mobileApp;
	/**
	 * Uses LoginForGPActivity's simple name, so log lines from this screen appear under that
	 * class's tag.
	 */
	private static final String TAG = LoginForGPActivity.class.getSimpleName();

	private TextView titleText;
	private TextView backButton;
	private EditText accountEdit;
	private EditText passwordEdit;
	private TextView accountTypeText;
	private Button loginButton;
	private LinearLayout minuteLayout;
	private TextView minuteText;
	private Spinner yybSpinner;
	private ImageView yybIconView;
	LoginProgressPopup minutePopup;

	/**
	 * Holds the unmasked account chosen at login click; the case 102 retry, the account list and
	 * the "account_gp" preference all use it.
	 */
	private String account;
	/**
	 * Raw account value behind the masked text shown in accountEdit; fallbackIfMasked at login
	 * turns the masked text back into this value.
	 */
	private String accountZjzh;
	private String tradePwd;
	public PreferenceHelper localStore;
	private RelativeLayout yybLayout;
	protected IniFile zhongtaiCfg;
	private ImageView userIcon;

	// 验证码
	private EditText authCodeEdit;
	private ImageView authCodeIcon;
	private RelativeLayout authCodeLayout;
	private String authCode;// 验证码
	/**
	 * Produces the local captcha; authCode keeps the latest code, and checkAuthCode compares the
	 * typed text against it.
	 */
	private CaptchaGenerator authCodeGenerator = new CaptchaGenerator();
	private Button authTypeButton;
	private IniFile tradeCfg = null;
	/**
	 * Both option maps use keys 0..n-1 in config order, so get(i) for i below size() reads them in
	 * that order.
	 */
	private SparseArray<LoginOption> accountTypeOptions = new SparseArray<>();
	private SparseArray<LoginOption> authOptions = new SparseArray<>();// 登录验证方式
	/**
	 * accountType is the code of the chosen account-type option; safeType is the code of the
	 * chosen verification option, where 0 uses the local captcha, 4 sends the typed value as
	 * safePwd, and the case 102 retry forces 1.
	 */
	private int accountType;
	private int safeType;
	private String commandPwd;
	private TextView clearButton;
	private TextView brokerNameText;
	private ImageView brokerIcon;
	private List<String> addresses;
	private DialogUtils dialogUtils;
	/**
	 * True while the server picker is open, so connection errors cannot stack an error dialog on
	 * top of it; connectTradeServer and the picker's choice and dismiss handlers reset it.
	 */
	private boolean addressDialogShown;
	public Gson gson = new Gson();

	// 营业部
	private DepartmentAdapter departmentAdapter = null;
	/**
	 * Static, so the list lives beyond this activity; each entry is "name,code", or null when its
	 * config line was empty.
	 */
	private static String[] departments = null;
	/**
	 * 1 when the trade config asks for a department, otherwise -1; saveBusinessCode only writes
	 * while this is 1.
	 */
	private int departmentMode = -1;// 营业部
	private String selectedDepartment = "";
	/**
	 * Set only by DepartmentAdapter.getView when it draws the selected row, so it stays -1 until
	 * the spinner has rendered.
	 */
	private int departmentIndex = -1;
	/**
	 * One-character index taken from QQBIniURL and passed along with each step of the
	 * risk-questionnaire requests.
	 */
	private String protocolIndex;
	/**
	 * From the "LoginAuthCode" ini value; 1 shows the captcha row and makes checkAuthCode enforce
	 * it.
	 */
	private int authCodeMode = -1;// 是否需要登录验证码
	/**
	 * Intent extra, -1 when absent; onTradeLoginSuccess picks the next screen or result code from
	 * it.
	 */
	private int fromWhichPage = -1;

	/**
	 * Filled by reply arg1 36, given answers by arg1 37, and handed to RiskCheckActivity on arg1
	 * 39.
	 */
	private List<RiskCheckData> riskQuestions = new ArrayList<>();

	/**
	 * Binds the views with findViewById, which finds them only once the layout set in initData is
	 * in place.
	 */
	@Override
	protected void initParams() {
		fromWhichPage = getIntent().getIntExtra("from_which_page", -1);
		authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
		titleText = findViewById(R.id.tv_title);
		backButton = findViewById(R.id.tv_back);
		brokerNameText = findViewById(R.id.tv_qs);
		brokerIcon = findViewById(R.id.iv_qsicon);
		accountEdit = findViewById(R.id.et_user);
		passwordEdit = findViewById(R.id.et_pwd);
		accountTypeText = findViewById(R.id.tv_type);
		loginButton = findViewById(R.id.btn_login_trade);
		minuteLayout = findViewById(R.id.layout_logingp_on);
		minuteText = findViewById(R.id.tv_logingp_minute);
		yybSpinner = findViewById(R.id.spinner_yyb);
		TextView yybText = findViewById(R.id.tv_yyb);
		yybLayout = findViewById(R.id.rl_yyb_code);
		yybIconView = findViewById(R.id.iv_yyb2);
		userIcon = findViewById(R.id.iv_user);
		authCodeEdit = findViewById(R.id.et_authCode);
		authCodeIcon = findViewById(R.id.iv_authCode);
		authCodeLayout = findViewById(R.id.rl_login_authcode);
		clearButton = findViewById(R.id.tv_clear);
		localStore = PreferenceHelper.getInstance(this);
		// app.COUNTGP is the highest slot index used for saved accounts; saveAccount and
		// saveGpAccount grow it.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");
		authTypeButton = findViewById(R.id.bt_check);
		accountEdit.addTextChangedListener(authTextWatcher);
	}

	@Override
	protected void initListener() {
		// initBrokers may call applyBrokers, which already runs loadAccountOptions, so with a
		// saved broker the options are built twice; the second call below reads the reset config.
		initBrokers();
		loadAccountOptions();
		titleText.setText(R.string.ql_gp_trade_login);
		String useGpAccount = getIntent().getStringExtra("account_gp_zjzh");
		// Account source order: the intent extra, then an empty value when fromWhichPage is 3,
		// otherwise the stored "account_gp".
		if (TextUtils.isEmpty(useGpAccount)) {
			if(fromWhichPage == 3){
				useGpAccount = "";
			}else{
				useGpAccount = app.spUtils.getString2("account_gp");
			}

		}
		accountZjzh = useGpAccount;
		// The edit shows the maskMiddle form while accountZjzh keeps the raw value for the login
		// click.
		accountEdit.setText(StringUtils.maskMiddle(useGpAccount));
		accountEdit.setSelection(accountEdit.getText().toString().trim().length());// 将光标移至文字末尾
		if (authCodeMode == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}

		// A saved timeout string wins and is copied to app.ProgressTimeGP; otherwise the app's
		// current value is shown as it is.
		String minutes = app.spUtils.getString2("ProgressTimeGP_progress");
		if (!TextUtils.isEmpty(minutes)) {
			minuteText.setText(minutes + "分钟");
			app.ProgressTimeGP = minutes;
		} else {
			minuteText.setText(app.ProgressTimeGP + "分钟");
		}

		// Starts from the stored "addr_trade_gp" list, narrowed to the address the user picked
		// before, if any.
		addresses = filterAddresses(app.spUtils.getStringList("addr_trade_gp"),
				app.spUtils.getString2("select_addr_trade_gp"));
	}

	// 只保留第一个包含所选地址的项，没有则返回全部
	private List<String> filterAddresses(List<String> addresses, String selected) {
		// Example: ["a|x","b|y"] with selected "b" gives ["b|y"]; with "z" or an empty selection
		// the input list itself is returned, not a copy.
		List<String> list = new ArrayList<>();

		if (!TextUtils.isEmpty(selected)) {
			for (String address : addresses) {
				if (address.contains(selected)) {
					list.add(address);
					break;
				}
			}
		}

		if (list.size() == 0) {
			return addresses;
		}

		return list;
	}

	@Override
	protected void initOther() {
		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		minuteLayout.setOnClickListener(this);
		yybLayout.setOnClickListener(this);
		yybIconView.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeIcon.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		authTypeButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

		// When the SMS switch is on and no phone is stored, the verification screen opens with
		// request code 1; if it comes back canceled, onActivityResult closes this screen.
		if ((iniFile.getInt("SmsSwitch", "switch", 0) == 1) && TextUtils.isEmpty(app.spUtils.getString2("phone"))) {
			// 短信验证开
			Intent intent = new Intent(this, AuthCodeActivity.class);
			intent.putExtra("from_which_page", 10);
			startActivityForResult(intent, 1);
		}
		setContentView(R.layout.ql_activity_login_gp);
		mobileApp = QlMobileApp.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// FLAG_SECURE keeps the password screen out of screenshots and screen recordings when the
		// config asks for it.
		super.onCreate(savedInstanceState);
		// 禁止截屏
		if (QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	// 加载账户类型/登录验证方式
	private void loadAccountOptions() {
		if(tradeCfg == null){
			tradeCfg = app.getTradeCfg();
		}
		String accountType = tradeCfg.getValue("login", "账号类型", "");
		String authCode = tradeCfg.getValue("login", "安全方式", "");
		app.fileVersion = tradeCfg.getValue("base", "ver", "");

		// String.split never returns an empty array here (an empty setting gives one empty entry),
		// so length is always above zero and at least one option is built.
		String[] splitAccountType = accountType.split("\\|");
		int length = splitAccountType.length;
		if (length > 0) {
			accountTypeOptions.clear();
			for (int i = 0; i < splitAccountType.length; i++) {
				LoginOption item = new LoginOption();
				item.label = StringUtils.extractToken(splitAccountType[i], 1, ',');
				item.code = StringUtils.parseIntAtIndex(splitAccountType[i], 2, ',');
				int serviceCode = StringUtils.parseIntAtIndex(splitAccountType[i], 3, ',');
				accountTypeOptions.put(i, item);
			}
		}

		// -1 means no type was saved, so the first configured option's code is used.
		int localType = app.spUtils.getIntWithDefault("account_type_gp", -1);
		if (localType == -1) {
			localType = accountTypeOptions.get(0).code;
		}

		// Code 7 gets the customer-number caption; every other code gets the fund-account caption.
		if (localType == 7) {
			accountTypeText.setText("账户类型(客户号)");
		} else {
			accountTypeText.setText("账户类型(资金账号)");
		}
		this.accountType = localType;

		String[] splitAuthCode = authCode.split("\\|");
		authOptions.clear();
		if (length > 0) {
			for (int i = 0; i < splitAuthCode.length; i++) {
				LoginOption item = new LoginOption();
				item.label = StringUtils.extractToken(splitAuthCode[i], 1, ',');
				// For verification methods the option code comes from token 3, whereas account
				// types take it from token 2.
				item.code = StringUtils.parseIntAtIndex(splitAuthCode[i], 3, ',');
				int serviceCode = StringUtils.parseIntAtIndex(splitAuthCode[i], 2, ',');
				authOptions.put(i, item);
			}
		}

		// updateAuthCodeView runs after authOptions is rebuilt because it sets safeType from those
		// options.
		updateAuthCodeView();
		loadDepartments();
	}

	// 计算子字符串出现次数
	private int countOccurrences(String source, String target) {
		// Counts matches by searching again from one past each hit, starting at index 0; for
		// example "a|b|c" with "|" returns 2 and a string without the target returns 0.
		for (int i = -2, count = 0;; count++) {
			if (i == -2)
				i = -1;
			i = source.indexOf(target, i + 1);
			if (i == -1)
				return count;
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 205:
				// On failure the loading indicator is removed, an error dialog or a toast is
				// chosen by network state, and the captcha is regenerated so a retry needs a new
				// code.
				dismissLoading();
				if (DeviceInfoUtil.isNetworkAvailable(activity)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
				break;
			case 107:// 出错信息
				dismissLoading();
				if (msg.arg1 == 1) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					if (msg.obj instanceof String) {
						showToastMessage((String) msg.obj);
					}
				}
				refreshAuthCode();
				break;
			case 102:// 登录失败信息
				if (msg.obj instanceof String && !isSubHandError) {
					String warnInfo = (String) msg.obj;
					int qsdm = iniFile.getInt("login", "qsdm", 0);
					// For broker 34, a machine-binding refusal triggers one silent retry with
					// safeType 1 and the saved credentials; the safeType != 1 check prevents a
					// loop, and the loading indicator stays up.
					if (qsdm == 34 && warnInfo.contains("您的账户已做过机器绑定") && safeType != 1) {
						DebugLog.logError("您的账户已做过机器绑定");
						safeType = 1;
						loginWithAccount(account, tradePwd, accountType);
						return;
					}

					dismissLoading();
					if (warnInfo.contains("连接交易服务器失败")) {
						showErrorDialog("连接交易服务器失败!");
						return;
					} else {
						// 其它提示在这里显示
						if (dialogUtils == null || !dialogUtils.isShowing()) {
							showToast((String) msg.obj);
						}
					}
				}
				refreshAuthCode();
				break;
			case 100:
				if (msg.arg1 == 0) {
					// Password and command text are read again here, so edits made while the
					// connection was opening are the ones sent; account keeps the value resolved
					// at the click.
					tradePwd = passwordEdit.getText().toString().trim();
					commandPwd = authCodeEdit.getText().toString().trim();
					loginWithAccount(account, tradePwd, accountType);
				} else if (msg.arg1 == 1) {// 登录成功
					dismissLoading();
					// The session values are copied to gpAccountInfo before the dialogs, because
					// the risk requests and the password change read ZJZH and PassWord from there.
					app.gpAccountInfo.mBasicInfo.safeType = safeType;
					app.gpAccountInfo.mBasicInfo.accountType = accountType;
					app.gpAccountInfo.mBasicInfo.PassWord = tradePwd;
					app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					// With gpSdxEnable a non-empty AccountHint must be confirmed first; the risk
					// notice follows and then handleLoginType. Without it handleLoginType runs
					// right away.
					if (mobileApp.gpSdxEnable) {
						String accountHint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;
						if (!TextUtils.isEmpty(accountHint)) {
							Bundle bundle = new Bundle();
							bundle.putString("dialog_content", accountHint);
							bundle.putString("dialog_button", getString(R.string.ql_ok));

							SdxDialogFragment accountHintDialog = SdxDialogFragment.newInstance(bundle);
							accountHintDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
								@Override
								public void onButtonClick(SdxDialogFragment.DialogButton button) {
									accountHintDialog.dismiss();
									showRiskInfo();
								}
							});
							accountHintDialog.show(getSupportFragmentManager(), "accounthint");
						} else {
							showRiskInfo();
						}
					} else {
						handleLoginType();
					}
				} else if (msg.arg1 == 25) {// 认证口令修改成功
					showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					// After the command password change succeeds, the new value (set in modfiyPwd)
					// is stored and the usual success steps run before the screen closes.
					app.gpAccountInfo.mBasicInfo.CommandPassWord = commandPwd;
					app.isGpLogin = true;
					onTradeLoginSuccess();
					saveLoginTime();
					saveBusinessCode();
					finish();
				} else if (msg.arg1 == 36) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取试题信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					riskQuestions.clear();
					int rows = recordSet.getCount();
					// Each row becomes a question numbered from 1; for example a first row titled
					// "X" becomes "1、X", keyed by the value in column 682.
					for (int i = 0; i < rows; i++) {
						recordSet.moveTo(i);
						int questNo = recordSet.getInt(682);
						String questTitle = recordSet.getString(685);
						RiskCheckData qData = new RiskCheckData();
						qData.questNo = questNo;
						qData.orderNum = i + 1;
						qData.title = qData.orderNum + "、" + questTitle;
						riskQuestions.add(qData);
					}

					// Next step of the chain: after questions (36) it sends querySdxD, after
					// answers (37) querySdxB, and reply 39 ends the chain by opening
					// RiskCheckActivity.
					sendRiskQuestions(protocolIndex);
				} else if (msg.arg1 == 37) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取取答案信息成功");
					RecordSet recordSet = (RecordSet) msg.obj;
					int rows = recordSet.getCount();
					for (int i = 0; i < rows; i++) {
						recordSet.moveTo(i);
						String answerName = recordSet.getString(687);
						// Answer rows are matched to questions by the column 682 value; rows with
						// no matching question are dropped.
						RiskCheckData qData = RiskCheckData.getDataFromQuestNo(recordSet.getInt(682), riskQuestions);
						if (qData != null) {
							qData.chooseItem.add(answerName);
						}
					}

					sendRiskAnswers(protocolIndex);
				} else if (msg.arg1 == 39) {
					DebugLog.logError(TAG, "handlerRecvMsg: 取试卷信息成功");
					String paperTitle = ((RecordSet) msg.obj).getString(693);

					try {
						Intent intent = new Intent(XiBuEtfLoginForGPActivity.this, RiskCheckActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("paper_title", paperTitle);
						bundle.putString("protical_index", protocolIndex);
						bundle.putInt("from_where", 2);
						// The list is passed as Serializable; any failure while building or
						// starting the intent is only logged.
						bundle.putSerializable("paper_item", (Serializable) riskQuestions);
						intent.putExtras(bundle);
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
		}
	}

	/**
	 * 风险测评
	 */
	private void sendRiskQuestions(String dataIndex) {
		// Every questionnaire request rebinds the handler first so the reply reaches onMessage,
		// and it identifies the user with the ZJZH and PassWord saved at login.
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = dataIndex;
		mobileApp.mTradegpNet.querySdxD(sdxInfo);
	}

	/**
	 * 风险测评
	 */
	private void sendRiskAnswers(String protocolIndex2) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = protocolIndex2;
		mobileApp.mTradegpNet.querySdxB(sdxInfo);
	}

	/**
	 * The button text comes from MutualInfo, and the reply depends on ForceRiskBJ and the pressed
	 * key: empty or "0" continues on any key except "0"; "1" continues on 1 or 2 and opens the
	 * link or questionnaire on 3 or 4; "2" behaves the same way but first reports the key through
	 * sendMutualValue when MutualBJ is "1". Any other ForceRiskBJ value does nothing.
	 */
	private void showRiskInfo() {
		final String riskInfo = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
		if (!TextUtils.isEmpty(riskInfo)) {
			// 风险告知书
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content", riskInfo);
			bundle.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);

			final SdxDialogFragment dialog = SdxDialogFragment.newInstance(bundle);
			final String forceRisk = mobileApp.gpAccountInfo.mBasicInfo.ForceRiskBJ;
			dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton button) {
					dialog.dismiss();
					if (TextUtils.isEmpty(forceRisk) || "0".equals(forceRisk)) {
						if ("0".equals(button.key)) {// 取消登录
							return;
						} else {
							handleLoginType();
						}
					}

					if ("1".equals(forceRisk)) {
						if ("0".equals(button.key)) {// 取消登录
							return;
						} else if ("1".equals(button.key) || "2".equals(button.key)) {
							handleLoginType();
						} else if ("3".equals(button.key) || "4".equals(button.key)) {
							String qqbIniURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(qqbIniURL)) {
								// Values starting with http open in the browser; any other value
								// is taken as a protocol reference.
								if (qqbIniURL.toLowerCase().startsWith("http")
										|| qqbIniURL.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(qqbIniURL);
									intent.setData(content_url);
									startActivity(intent);
								} else {
									// Takes the first character of the second comma-separated
									// part; for example "p,3abc" gives "3". The value must contain
									// a comma followed by at least one character.
									protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									sendProtocolIndexC(protocolIndex);
								}
							}
							return;
						}
					}

					final String mutualBJ = mobileApp.gpAccountInfo.mBasicInfo.MutualBJ;
					if ("2".equals(forceRisk)) {
						if ("0".equals(button.key)) {// 取消登录
							if ("1".equals(mutualBJ)) {
								sendMutualValue(button.key);
							}
						} else if ("1".equals(button.key) || "2".equals(button.key)) {
							if ("1".equals(mutualBJ)) {
								sendMutualValue(button.key);
								handleLoginType();
							} else {
								handleLoginType();
							}
						} else if ("3".equals(button.key) || "4".equals(button.key)) {
							String qqbIniURL = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
							if (!TextUtils.isEmpty(qqbIniURL)) {
								if (qqbIniURL.toLowerCase().startsWith("http")
										|| qqbIniURL.toLowerCase().startsWith("https")) {
									Intent intent = new Intent();
									intent.setAction("android.intent.action.VIEW");
									Uri content_url = Uri.parse(qqbIniURL);
									intent.setData(content_url);
									startActivity(intent);
								} else {
									protocolIndex = qqbIniURL.split(",")[1].substring(0, 1);
									DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
									sendProtocolIndexC(protocolIndex);
								}
							}
						}
					}
				}
			});
			dialog.show(getSupportFragmentManager(), "riskInfo");
		} else {
			handleLoginType();
		}
	}

	/**
	 * 相互认知
	 */
	private void sendMutualValue(String f_Flag) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.mutualValue = f_Flag;
		mobileApp.mTradegpNet.querySdxG(sdxInfo);
	}

	/**
	 * 协议查询
	 */
	private void sendProtocolIndexC(String qqbIniURL) {
		mobileApp.mTradegpNet.setHandler(handler);
		SdxInfo sdxInfo = new SdxInfo();
		sdxInfo.zjzh = mobileApp.gpAccountInfo.mBasicInfo.ZJZH;
		sdxInfo.tradePwd = mobileApp.gpAccountInfo.mBasicInfo.PassWord;
		sdxInfo.ProtocalIndex = qqbIniURL;
		mobileApp.mTradegpNet.querySdxE(sdxInfo);
	}

	/**
	 * loginType "1" makes the user change the command password first; completion then comes
	 * through reply arg1 25 instead of here.
	 */
	private void handleLoginType() {
		if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
			showCommandPwdDialog();
		} else {
			app.isGpLogin = true;
			onTradeLoginSuccess();
		}
	}

	private void onTradeLoginSuccess() {
		app.isGpLogin = true;
		DebugLog.logInfo(TAG, "fromWhere:"+fromWhichPage);
		// The heartbeat starts on a separate thread; the null checks skip it when the trade
		// connection is not set up.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(mobileApp != null){
					if(mobileApp.mTradegpNet != null){
						mobileApp.mTradegpNet.startHeartbeat();
					}
				}
			}
		}).start();
		app.spUtils.putEncryptedString("account_gp", account);
		saveAccount();
		// setResult calls take effect through the finish() at the end; codes 2 and 9 return
		// RESULT_OK, 10 returns 988, 5 and 14 open new screens, and other values only close.
		if (fromWhichPage == 2) {
			setResult(RESULT_OK);
		}else if(fromWhichPage == 3){
			finish();
		} else if (fromWhichPage == 5) {
			startActivity(new Intent(this, LockUnlockActivity.class));
		} else if (fromWhichPage == 10) {
			setResult(988);
		} else if (fromWhichPage == 9) {
			setResult(RESULT_OK);
		} else if (fromWhichPage == 14) {
			Intent intent = new Intent(this, TradeActivity.class);
			intent.putExtra("trade_index", 1);
			startActivity(intent);
		} else if(fromWhichPage == 18){
			// For 18 both sessions must belong to the same holder name; if not, pending requests
			// are cancelled and the method returns early, leaving the screen open without saving
			// the time or department.
			if(!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME, app.gpAccountInfo.mBasicInfo.NAME)){
				showToastMessage("期权与股票账户不一致");
				app.mTradegpNet.cancelPending();
				return;
			}

			// Reuses the incoming intent with all its extras and retargets it to the policy trade
			// screen.
			Intent intent = getIntent();
			intent.setClass(this, QLPolicyTradeActivity.class);
			startActivity(intent);
		} else if (fromWhichPage == 20) {
			// For 20 the next screen is the option login (told it came from 20) unless a trade
			// login already exists.
			if(!mobileApp.isTradeLogin){
				Intent intent = new Intent(XiBuEtfLoginForGPActivity.this,LoginForQQActivity.class);
				intent.putExtra("from_which_page", 20);
				startActivity(intent);
			}else{
				startActivity(new Intent(this, ZhdcStructureZuHeActivity.class));
			}
		}
		saveLoginTime();
		saveBusinessCode();
		finish();
	}

	// 加载营业部
	private void loadDepartments() {
		if(tradeCfg == null){
			tradeCfg = app.getTradeCfg();
		}
		String yingbuState = tradeCfg.getValue("login", "是否需要设置营业部", "no");
		if (TextUtils.equals(yingbuState, "yes")) {// 需要设置营业部
			departmentMode = 1;
		} else {
			departmentMode = -1;
		}

		if (departmentMode == 1) {
			yybLayout.setVisibility(View.VISIBLE);
			
			                zhongtaiCfg = app.getTradZtMIniFile(); 
			              int count =  zhongtaiCfg.getInt("trade_zhongtai", "DepAccount", 0); 
			              departments = new String[count];
			              for(int i=0;i<count;i++){
			            	  String tempkey = "dep" + (i + 1);
							String ret = zhongtaiCfg.getValue("trade_zhongtai", tempkey, "");
							if (ret.length() > 0) {
								// Stored as the first token plus the number from token 3, for
								// example "Main,12"; DepartmentAdapter later splits on the comma.
								String branchName = StringUtils.extractToken(ret, 1, ',');
								int branchCode = StringUtils.parseIntAtIndex(ret, 3, ',');
								String branchInfo = branchName + "," + branchCode;
								departments[i] = branchInfo;
							}
			              }

			departmentAdapter = new DepartmentAdapter();
			yybSpinner.setAdapter(departmentAdapter);
			// Restores the position saved by saveBusinessCode.
			yybSpinner.setSelection(getBusinessCode());
		} else {
			yybLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the stored "Busines_Code" value, used as a spinner position.
	 */
	private int getBusinessCode() {
		String temp = app.spUtils.getInt("Busines_Code") + "";
		if (!TextUtils.isEmpty(temp)) {
			return app.spUtils.getInt("Busines_Code");
		}

		return 0;
	}

	// 保存选择的营业部
	private void saveBusinessCode() {
		if (departmentMode == 1) {
			app.spUtils.putInt("Busines_Code", departmentIndex);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_login_trade:
				// Checks run in this order: network, non-empty account, password, captcha, then
				// permission; the account is resolved from the masked text before the password is
				// checked.
				String userCode = accountEdit.getText().toString().trim();
				tradePwd = passwordEdit.getText().toString().trim();
				if (!DeviceInfoUtil.isNetworkAvailable(this)) {
					showToast("请检查网络是否连接!");
					return;
				}
				if (TextUtils.isEmpty(userCode)) {
					showToastMessage("输入账户不能为空！");
					return;
				}
				account = StringUtils.fallbackIfMasked(userCode, accountZjzh);
				if (TextUtils.isEmpty(tradePwd)) {
					showToastMessage("输入密码不能为空！");
					return;
				}
				if (!checkAuthCode()) {
					return;
				}

				// When the permission is missing the request is sent and the connection continues
				// in onRequestPermissionsResult, whatever the user decides.
				if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
					ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, 0x7a);
				} else {
					DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
					app.IMEI = DeviceInfoUtil.getImei(activity);// imei
					app.IMSI = DeviceInfoUtil.getSubscriberId(activity);// imsi
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					connectTradeServer(addresses);
				}
				break;
			case R.id.layout_logingp_on:// 选择自动退出登陆时间
				minutePopup = new LoginProgressPopup(this, 1);
				minutePopup.setAnimationStyle(R.style.PopupAnimation);
				if (minutePopup.isShowing()) {
					minutePopup.dismiss();
				} else {
					minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 5 * 2);
					if (minutePopup.isShowing()) {

					}
					// The chosen minutes are stored encrypted and copied to app.ProgressTimeGP so
					// the current session uses them at once.
					minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
						@Override
						public void onLogin(String time) {
							minuteText.setText(time + "分钟");
							app.spUtils.putEncryptedString("ProgressTimeGP_progress", time);
							app.ProgressTimeGP = time;
						}
					});
				}
				break;
			case R.id.tv_back:
				// Reports the cancel first and then closes the screen.
				returnToCaller();
				finish();
				break;
			case R.id.iv_yyb2:
				yybSpinner.performClick();
				break;
			case R.id.iv_user:
				Intent accountIntent = new Intent(this, AccountManageActivity.class);
				accountIntent.putExtra("from_which_page_account", 14);
				// The account manager answers with result 577 and the chosen account, handled in
				// onActivityResult.
				startActivityForResult(accountIntent, 1);
				break;
			case R.id.iv_authCode:
				refreshAuthCode();
				break;
			case R.id.iv_accType:
				// With one option or none there is nothing to choose, so no dialog opens.
				if (accountTypeOptions.size() <= 1) {
					return;
				}
				showAccountTypeDialog(accountTypeOptions);
				break;
			case R.id.bt_check:
				if (authOptions.size() <= 1) {
					return;
				}
				showAuthTypeDialog(authOptions);
				break;
			case R.id.tv_clear:
				accountEdit.setText("");
				break;
			default:
				break;
		}
	}

	/**
	 * Sets safeType from the saved "auth_code_gp" value or the first option. With a single option
	 * that option always wins; code 0 shows the numeric captcha field with its image, and other
	 * codes hide the image and switch to a hidden numeric field. Example: codes {0,4} with 4 saved
	 * give option 4's label, a password field and safeType 4. A saved code not among the options
	 * leaves the label unchanged but still becomes safeType.
	 */
	private void updateAuthCodeView() {
		int size = authOptions.size();
		if (size <= 0) {
			return;
		}
		int localAuthCode = app.spUtils.getIntWithDefault("auth_code_gp", -1);
		if (localAuthCode == -1) {
			localAuthCode = authOptions.get(0).code;
		}

		if (authOptions.size() == 1) {
			localAuthCode = authOptions.get(0).code;
			if (authOptions.get(0).code == 0) {
				authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				authTypeButton.setVisibility(View.GONE);
				authCodeIcon.setVisibility(View.VISIBLE);
				authCodeEdit.setHint("请输入验证码");
			} else {
				authCodeIcon.setVisibility(View.GONE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				authCodeEdit.setHint("请口令验证码");
				authCodeEdit.setText("");
				authTypeButton.setText(authOptions.get(0).label);
			}
		} else {
			for (int i = 0; i < authOptions.size(); i++) {
				if (authOptions.get(i).code == localAuthCode) {
					authTypeButton.setText(authOptions.get(i).label);
					break;
				}
			}
			if (localAuthCode == 0) {
				authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
				authCodeIcon.setVisibility(View.VISIBLE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeEdit.setHint("请输入验证码");
			} else {
				authCodeIcon.setVisibility(View.GONE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				authCodeEdit.setHint("请输入口令验证码");
				authCodeEdit.setText("");
			}
		}
		safeType = localAuthCode;
	}

	//是否在输入框显示清除按钮
	TextWatcher authTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable.length() > 0) {
				clearButton.setVisibility(View.VISIBLE);
			} else {
				clearButton.setVisibility(View.GONE);
			}
		}
	};

	private void showAccountTypeDialog(final SparseArray<LoginOption> options) {
		String[] titles = new String[options.size()];
		int select = 0;
		// The loop does not break, so the last option whose code equals accountType is
		// preselected; the first option is the default.
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).code == accountType) {
				select = i;
			}
			titles[i] = options.get(i).label;
		}
		final MultiFunctionDialog itemSelectDialog = new MultiFunctionDialog(this);
		itemSelectDialog.showListWithSelection(titles, select, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String selectedItem, int position) {
				// The choice is saved so loadAccountOptions restores it next time.
				app.spUtils.putInt("account_type_gp", options.get(position).code);
				accountType = options.get(position).code;

				if(options.get(position).code == 7){
					accountTypeText.setText("账户类型(客户号)");
				}else{
					accountTypeText.setText("账户类型(资金账号)");
				}
			}
		});
		itemSelectDialog.show();
	}

	private void showAuthTypeDialog(final SparseArray<LoginOption> options) {
		String[] titles = new String[options.size()];
		int select = 0;
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).code == safeType) {
				select = i;
			}
			titles[i] = options.get(i).label;
		}

		final MultiFunctionDialog itemSelectDialog = new MultiFunctionDialog(this);
		itemSelectDialog.showListWithSelection(titles, select, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String selectedItem, int position) {
				app.spUtils.putInt("auth_code_gp", options.get(position).code);
				safeType = options.get(position).code;
				// Choosing code 0 also regenerates the captcha so the image matches the field.
				if (options.get(position).code == 0) {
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
				authTypeButton.setText(selectedItem);
			}
		});
		itemSelectDialog.show();
	}

	/**
	 * A caller using code 2 gets RESULT_CANCELED; every other caller is told through a
	 * LoginEvent(0) posted on EventBus.
	 */
	private void returnToCaller() {
		if (fromWhichPage == 2) {
			setResult(RESULT_CANCELED);
		} else {
			EventBus.getDefault().post(new LoginEvent(0));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any canceled result, from either the verification screen or the account manager, closes
		// this screen, since the request code is not checked. Result 577 needs a non-null data
		// intent.
		if (resultCode == RESULT_CANCELED) {
			// 直接退出登录界面
			finish();
		} else if (resultCode == 577) {
			accountZjzh = data.getStringExtra("account_gp_zjzh");
			accountEdit.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
			accountEdit.setSelection(accountEdit.getText().toString().trim().length());// 将光标移至文字末尾
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 0x7a:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.app.IMEI = DeviceInfoUtil.getImei(activity);// imei
					this.app.IMSI = DeviceInfoUtil.getSubscriberId(activity);// imsi
					this.app.ICCID = DeviceInfoUtil.getSimSerialNumber(activity);
					this.app.LINENUMBER = DeviceInfoUtil.getLine1Number(activity);
					connectTradeServer(addresses);
				} else {
					// Without the permission fixed placeholder values are sent, and the login
					// still goes ahead.
					this.app.IMEI = "NoPermissionGetIMEI";
					this.app.IMSI = "NoPermissionGetIMSI";
					this.app.ICCID = "";
					this.app.LINENUMBER = "";
					connectTradeServer(addresses);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs only when the ini broker code is exactly 0 (a missing value gives -1 and also returns);
	 * the saved broker is then restored, or the user is asked to pick one.
	 */
	public void initBrokers() {
		// 券商信息
		int busCode = iniFile.getInt("login", "qsdm", -1);
		if (busCode != 0) {
			return;
		}

		if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			applyBrokers(app.mBrokersInfo);
		}else{
			brokerNameText.setText("请选择券商");
		}

		findViewById(R.id.iv_accType).setOnClickListener(this);
		// The broker row opens the chooser only when no broker is set or no trade login exists;
		// the choice comes back as a BrokersEvent.
		if (app.mBrokersInfo == null || !app.isTradeLogin) {
			findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent event) {
		BrokersInfo brokersInfo = event.getBrokers();
		if (brokersInfo == null)
			return;

		applyBrokers(brokersInfo);

		app.spUtils.putInt("brokers_code", brokersInfo.qsdm);
		app.spUtils.putEncryptedString("brokers_name", brokersInfo.qsName);
	}

	// 监听点击事件
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rl_account:
					Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
					startActivity(intent);
					break;
				default:
					break;
			}
		}
	};

	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		// Stores the login time as "yyyy-MM-dd HH:mm:ss", encrypted, under "login_time_gp".
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		DebugLog.logError("当前时间：" + str);
		app.spUtils.putEncryptedString("login_time_gp", str + "");
	}

	private void connectTradeServer(List<String> addresses){
		// Each attempt clears the picker flag so a new failure can show the error dialog again.
		addressDialogShown = false;
		showLoading("登录中，请稍侯...");
		app.initGpTradeNet(addresses);
		// app.mTradegpNet stays null when no usable address was given, so the attempt ends with a
		// toast.
		if(app.mTradegpNet == null){
			Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
			dismissLoading();
			return;
		}
		app.mTradegpNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接："+ app.mTradegpNet.checkWorker());
		// A live worker is reused through connectTrade; otherwise connectWithVersion opens a new
		// connection. Either way the reply comes to onMessage.
		if(!app.mTradegpNet.checkWorker()){
			app.mTradegpNet.connectWithVersion();
		}else{
			app.mTradegpNet.connectTrade("20090514.01");
		}
	}

	private void applyBrokers(BrokersInfo brokersInfo) {
		brokerNameText.setText(brokersInfo.qsName);
		app.mBrokersInfo = brokersInfo;
		String iconName = "appicon_" + brokersInfo.qsdm;
		// Looks for a mipmap named "appicon_" plus the broker code; 0 means no such resource, so
		// the default login icon is used.
		int imgId = getResources().getIdentifier(iconName, "mipmap", appContext.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		imgId = imgId == 0 ? R.mipmap.login_icon : imgId;
		brokerIcon.setImageResource(imgId);

		HashSet<String> serverSet = new HashSet<>();
		String serverAddrList = app.spUtils.getString2("addr_list");
		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG, "serverAddrList=" + serverAddrList);
			// The number of '|' characters sets how many addrN keys are tried, for example two
			// pipes try addr1 and addr2, and an empty result stops early. Only lines containing
			// the broker name and not "期权" are kept.
			int count = countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= count; i++) {
				String line = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(line))
					break;
				if (line.contains(brokersInfo.qsName) && !line.contains("期权")) {
					DebugLog.logInfo(TAG, "serveraddr:" + line);
					serverSet.add(line);
				}
			}
		}

		// Adds the matching lines from the bundled brokers.cfg; the HashSet removes duplicates, so
		// the merged order is not fixed.
		IniFile cfg = new IniFile();
		cfg.parse(cfg.readAsset(appContext, "brokers.cfg"));

		String addressList = cfg.getValue("addr_list", "add", "");
		DebugLog.logInfo(TAG, "addrList=" + addressList);
		int count = countOccurrences(addressList, "|");
		for (int i = 1; i <= count; i++) {
			String line = StringUtils.extractField(addressList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(line))
				break;
			if (line.contains(brokersInfo.qsName) && !line.contains("期权")) {
				DebugLog.logInfo(TAG, "localaddr:" + line);
				serverSet.add(line);
			}
		}

		List<String> mergedAddrList = new ArrayList<>();
		mergedAddrList.addAll(serverSet);
		for (String addr : mergedAddrList) {
			DebugLog.logInfo(TAG, "Final addr--->" + addr);
		}
		// The merged list replaces "addr_trade_gp", which showAddressDialog reads later.
		app.spUtils.putStringList(mergedAddrList, "addr_trade_gp");
		addresses = filterAddresses(mergedAddrList, app.spUtils.getString2("select_addr_trade_gp"));

		DebugLog.logInfo(TAG, "读取配置文件:trade_server"+brokersInfo.qsdm+".ini");
		// Each broker has its own trade config, so the config is reset and the options reloaded.
		app.resetConfigurationFile();
		tradeCfg = app.getTradeCfg();
		loadAccountOptions();
	}

	/**
	 * Hands the request to CallbackUtil.execute; the final parameters are captured, which lets the
	 * case 102 retry resend the same account, password and type.
	 */
	public void loginWithAccount(final String account, final String password, final int type) {
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				sendTradeLogin(account, password, type, DeviceInfoUtil.getIpAddress());
			}
		});
	}

	private void sendTradeLogin(String userCode, String pwd, int type, String ip) {
		app.mTradegpNet.setHandler(handler);
		TradeLoginBean info = new TradeLoginBean();
		info.type = type;// 账户类型
		info.att = 0;
		info.market = 0;
		info.account = userCode;
		info.tradePwd = pwd;
		info.phone = app.spUtils.getString2("phone");
		info.ip = ip;// ip地址
		info.mac = DeviceInfoUtil.getMacAddress2(this);
		info.imei = app.IMEI;
		info.imsi = app.IMSI;
		info.iccid = app.ICCID;
		info.lineNumber = app.LINENUMBER;
		String ver = "V5.4.0.63(20210309)";
		info.version = ver;// App 版本号
		// app.yybCode is set by DepartmentAdapter when it draws the selected department.
		info.code_yyb = app.yybCode;// 券商营业部Key
		info.phoneOs = android.os.Build.MODEL + "," + android.os.Build.VERSION.RELEASE;// 设备操作系统

		// Only safeType 4 sends the typed verification text; every other mode sends an empty
		// safePwd.
		if (this.safeType == 4) {
			info.safeType = safeType;// 安全模式
			info.safePwd = authCodeEdit.getText().toString().trim();// 安全验证码
		} else {
			info.safeType = safeType;// 安全模式
			info.safePwd = "";// 安全验证码
		}
		info.fileVersion = app.fileVersion;// 文件版本号

		app.mTradegpNet.login(info);
		// The whole request is stored as encrypted JSON under "gplogin_info" after it has been
		// sent.
		app.spUtils.putEncryptedString("gplogin_info", new Gson().toJson(info));
	}

	// 保存登录成功的账户
	private void saveAccount() {
		// 判断是否存在
		boolean isExist = false;
		// Scans slots 0..COUNTGP and removes the first one holding this account, then
		// saveGpAccount writes a new slot. Example: COUNTGP 2 with the account in slot 1 removes
		// slot 1, writes slot 3 and stores 3.
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			if (AccountStore.loadAccount(gson, localStore, "GP_Account" + i) != null) {
				for (int j = 0; j < 1; j++) {
					String save = AccountStore.loadAccount(gson, localStore, "GP_Account" + i).accName;
					if (TextUtils.equals(save, account)) {
						// 删除该帐号并清除该保存的文件
						AccountStore.removeAccount(localStore, "GP_Account" + i);
						isExist = true;
						break;
					}
				}
			}
			if (isExist) {
				break;
			}
		}
		saveGpAccount();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}

	// 保存账户
	private void saveGpAccount() {
		// Increments before writing, so the new record takes the next index and COUNTGP always
		// names the newest slot.
		app.COUNTGP++;
		Account gpAccountBean = new Account();
		gpAccountBean.accName = account;
		gpAccountBean.accPwd = tradePwd;
		// Copies each holder entry's gdzh from the login reply into the saved record.
		for (AccountInfo.StockHolderInfo item : app.gpAccountInfo.gdzhList) {
			String gdStr = item.gdzh;
			Shares shareTemp = new Shares();
			shareTemp.shaName = gdStr;
			gpAccountBean.lst.add(shareTemp);
		}
		AccountStore.saveAccount(gpAccountBean, gson, localStore, "GP_Account" + app.COUNTGP);
	}

	private void refreshAuthCode() {
		// Generates a new four-character code and draws it as the image background.
		authCode = authCodeGenerator.generateCode(4);
		authCodeIcon.setBackgroundDrawable(authCodeGenerator.createCaptchaImage(authCode));
		authCodeGenerator.createCaptchaImage(authCode).getBitmap().recycle();
		boolean isDebug = QlMobileApp.getInstance().getIsDebug();
		// Debug builds in captcha mode fill the code in for testing; release builds clear the
		// field so the user must type it again.
		if (isDebug) {
			if (safeType == 0) {
				authCodeEdit.setText(authCode);
			}
		} else {
			authCodeEdit.setText("");
		}
	}

	// 检查验证码
	private boolean checkAuthCode() {
		// Only captcha mode (safeType 0) with authCodeMode 1 is checked, using exact
		// case-sensitive equality; a mismatch regenerates the code, and all other modes pass.
		if (safeType == 0) {
			String inputAuthCode = authCodeEdit.getText().toString().trim();
			if (authCodeMode == 1) {
				if (inputAuthCode.length() < 1) {
					showToast("请输入验证码!");
					return false;
				}
				if (!authCode.equals(inputAuthCode)) {
					showToast("验证码不正确!");
					refreshAuthCode();
					return false;
				}
			}
		}
		return true;
	}

	private void showErrorDialog(String message) {
		// Skipped while the server picker is open; otherwise any visible dialog is replaced, and
		// OK opens the picker. Errors while showing are only logged.
		if (addressDialogShown) {
			return;
		}

		try {
			if (dialogUtils != null) {
				if (dialogUtils.isShowing()) {
					dialogUtils.cancel();
					dialogUtils.dismiss();
					dialogUtils = null;
				}
			}

			dialogUtils = new DialogUtils(this, "提示", message, null, true);
			dialogUtils.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialogUtils.dismiss();
				}

				@Override
				public void onClickOk() {
					showAddressDialog();
					dialogUtils.dismiss();
				}
			});
			dialogUtils.show();
		} catch (Exception e) {
			DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
		}

	}

	private void showAddressDialog() {
		List<String> addrList = app.spUtils.getStringList("addr_trade_gp");
		String curAddr = app.mConnectAddress.gpAddress;
		if (addrList == null || addrList.size() < 1)
			return;
		List<String> addrs = new ArrayList<>();
		int index = 0;
		int selectIndex = 0;
		for (String item : addrList) {
			// Shows the second '|' token of each stored entry and marks and preselects the entry
			// equal to the current connection address.
			String show = StringUtils.extractToken(item, 2, '|');
			if (TextUtils.equals(item, curAddr)) {
				show += " (当前连接服务器)";
				selectIndex = index;
			}
			addrs.add(show);
			index++;
		}

		addressDialogShown = true;
		SingleChoiceDialog choiceDialog = new SingleChoiceDialog(this);
		choiceDialog.setDialogTitle("选择交易服务器");
		choiceDialog.setData(addrs, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
			@Override
			public void onChoiceSelected(String choice, int position) {
				List<String> list = new ArrayList<>();
				// The chosen entry is passed alone, so the next connection attempt uses only that
				// server.
				list.add(addrList.get(position));
				DebugLog.logInfo("address==选择==>" + list.get(0));
				connectTradeServer(list);
				addressDialogShown = false;
			}
		});
		choiceDialog.setOnDismissListener(d -> addressDialogShown = false);
		choiceDialog.show();
	}

	/**
	 * The dialog callback only validates and sends the change; success comes back as reply arg1
	 * 25.
	 */
	private void showCommandPwdDialog() {
		View dialogView = getLayoutInflater().inflate(R.layout.ql_dialog_command_pwd, null);
		MultiFunctionDialog dialog = new MultiFunctionDialog(this);
		dialog.setDialogTitle("修改口令");
		dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String selectedItem, int position) {
				modfiyPwd(dialogView);
			}
		});

		dialog.show();
	}

	/**
	 * 修改密码
	 */
	public void modfiyPwd(View dialog) {
		EditText oldEdit = dialog.findViewById(R.id.et_pwd);
		EditText newEdit = dialog.findViewById(R.id.et_newPwd);
		EditText againEdit = dialog.findViewById(R.id.et_confirmPwd);
		String oldPwd = oldEdit.getText().toString().trim();// 原密码
		if (TextUtils.isEmpty(oldPwd)) {
			showToastMessage("请输入原密码");
			return;
		}
		String newPwd = newEdit.getText().toString().trim();// 新密码
		if (TextUtils.isEmpty(newPwd)) {
			showToastMessage("请输入新密码");
			return;
		}
		String againPwd = againEdit.getText().toString().trim();// 确认密码
		if (TextUtils.isEmpty(againPwd)) {
			showToastMessage("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(newPwd, againPwd)) {
			showToastMessage("新密码与确认密码不一致,请重新输入");
			return;
		}

		// commandPwd is set before the request so case 25 can store the new value.
		commandPwd = newPwd;
		modifyPassword(oldPwd, newPwd, 4);
	}

	/**
	 * 修改密码
	 */
	private void modifyPassword(String oldPwd, String newPwd, int pwdType) {
		// Uses the login's ZJZH and PassWord for the request; pwdType 4 is the command password
		// type passed by modfiyPwd.
		app.mTradegpNet.setHandler(handler);
		ModfiyPwdBean pwdBean = new ModfiyPwdBean();
		pwdBean.zjzh = app.gpAccountInfo.mBasicInfo.ZJZH;
		pwdBean.tradePwd = app.gpAccountInfo.mBasicInfo.PassWord;
		pwdBean.pwd = oldPwd;
		pwdBean.newPwd = newPwd;
		pwdBean.pwdType = pwdType;
		app.mTradegpNet.changePassword(pwdBean);
	}

	private class DepartmentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return departments == null ? 0 : departments.length;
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
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
				holder = new ViewHolder();
				holder.text = convertView.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// An entry like "Main,12" splits into ["Main","12"]; a null entry shows empty text.
			// Drawing the selected row also records the department, its index and app.yybCode from
			// the second part, which the login request reads.
			String[] items = (departments[position] == null ? "" : departments[position]).split(",");
			if (position == yybSpinner.getSelectedItemPosition() && departments[position] != null) {
				selectedDepartment = departments[position];
				departmentIndex = position;
				app.yybCode = items[1];// 券商营业部Key
			}
			holder.text.setText("" + items[0]);
			return convertView;
		}

		public final class ViewHolder {
			public TextView text;
		}
	}

	/**
	 * Label and numeric code parsed from one config entry.
	 */
	private class LoginOption {
		public String label = "";
		public int code;
	}

}
