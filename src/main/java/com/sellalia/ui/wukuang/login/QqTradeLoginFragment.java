/*
 * Runs the trade-account login screen, from broker and input setup through the server handshake to
 * saving the account. Broker data, the trade config, and saved preferences drive the account-type
 * and security-mode choices, the captcha state and the server address list. A login click checks
 * the input and the phone-state permission, then connects through app.mTradeqqNet with this
 * fragment's handler. handleResultMessage then moves the flow through confirmation book, risk
 * notice and optional command-password change to onLoginSuccess. State is shared through app
 * fields and spUtils keys, and initAdapter depends on the views and authCodeMode that findViews
 * sets first.
 */
package com.sellalia.ui.wukuang.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.sellalia.common.view.ConfirmDialogFragment;
import com.sellalia.common.view.LoginProgressPopup;
import com.sellalia.common.view.MultiFunctionDialog;
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
import com.sellalia.main.activity.AccountManageActivity;
import com.sellalia.main.activity.AuthCodeActivity;
import com.sellalia.policy.activity.QLSelectBrokersActivity;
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
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onClick dispatches on view id for every view registered in bindClickListeners and initBrokers;
 * the broker row has its own listener instead.
 */
public class QqTradeLoginFragment extends BaseFragment implements View.OnClickListener{
    private static final String TAG = LoginRouterFragment.class.getSimpleName();

    /**
     * Obtained in findViews; AccountStore reads and writes the saved-account slots "QQ_Account"+n
     * through it.
     */
    public PreferenceHelper securePrefs;   //加密数据存到sp中

	/**
	 * Loaded lazily by loadTradeConfig; applyBrokerInfo reassigns it after
	 * app.resetConfigurationFile so the next load reads the new broker's file rather than the
	 * cached one.
	 */
	private IniFile tradeConfig = null;
    /**
     * Address list handed to loginWithAddresses on a login click; filterByKeyword leaves it either
     * one address matching the saved selection or the whole stored list.
     */
    private List<String> tradeAddressList;
    public Gson gson = new Gson();
	/**
	 * True while the server picker is open; showErrorDialog returns early while it is set, so a
	 * connection error cannot open a second dialog over the picker.
	 */
	private boolean addressPickerShowing;

	/**
	 * Stays -1 until findViews reads LoginAuthCode/authcode (default 0); only the value 1 shows
	 * the captcha layout in initAdapter and turns on the check in verifyCaptcha.
	 */
	private int authCodeMode = -1;   // 是否需要验证码
    private CaptchaGenerator captchaGenerator = new CaptchaGenerator();
	/**
	 * Set by each refreshCaptcha; verifyCaptcha compares it case-sensitively with the trimmed
	 * input.
	 */
	private String captchaCode;    // 生成的验证码
    /**
     * Keyed 0..n-1 in config order, so get(0) is the default choice; loadTradeConfig clears and
     * rebuilds it.
     */
    private SparseArray<ChoiceOption> accountTypes = new SparseArray<ChoiceOption>();
    /**
     * Built the same way as accountTypes from the security-mode config entry; updateAuthCodeView
     * and showAuthTypePicker read it.
     */
    private SparseArray<ChoiceOption> authTypes = new SparseArray<ChoiceOption>();

	private TextView brokerNameText;
	private ImageView brokerIcon;
	private EditText accountInput;
	private EditText passwordInput;
	private TextView accountTypeText;
	private Button loginButton;
	private LinearLayout minuteLayout; // 弹出选择分钟布局
	private TextView minuteText;  //时间
	private ImageView accountManageIcon;

	private EditText authCodeInput;
	private ImageView authCodeImage;
	private RelativeLayout authCodeLayout;
	private TextView clearText;

	/**
	 * Full account number; the input shows only its StringUtils.maskMiddle form, so the login
	 * click passes both to StringUtils.fallbackIfMasked to get accountName.
	 */
	private String accountZjzh;
	private String accountName;
	private String password;
	/**
	 * Filled from the auth-code input when what 100 / arg1 0 arrives, or from the new password in
	 * modfiyPwd; proceedLogin and the arg1 25 branch copy it into BasicInfo.CommandPassWord.
	 */
	private String commandPassword;
	private int accountType;
	/**
	 * Gets its starting value in updateAuthCodeView. Code 0 is the image-captcha mode, the only
	 * one verifyCaptcha checks. Code 4 makes sendLoginRequest send the auth input as safePwd. The
	 * what 102 retry sets it to 1.
	 */
	private int safeType;
    /**
     * The current error dialog; showErrorDialog replaces it, and what 102 shows no message dialog
     * while it is showing.
     */
    private DialogUtils dialogUtils;

    private Button authTypeButton;
    /**
     * Shows the clear button only while the account field holds text; findViews finds clearText
     * before it registers this watcher.
     */
    TextWatcher accountWatcher = new TextWatcher() {    //账号非空判断
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                clearText.setVisibility(View.VISIBLE);
            } else {
                clearText.setVisibility(View.GONE);
            }
        }
    };
    // 券商点击事件：跳转到券商选择页
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };
    /**
     * A new popup is created on every tap of the minute row.
     */
    private LoginProgressPopup minutePopup;  //弹出框
    public QqTradeLoginFragment() {
        new ArrayList<>();
    }

    /**
     * Besides returning the layout, this opens AuthCodeActivity with request code 1 when
     * SmsSwitch/switch is 1 and no "phone" is stored. A cancelled result from that screen finishes
     * the host activity in onActivityResult.
     */
    @Override
	public int getLayoutId() {
		if((app.getMIniFile().getInt("SmsSwitch","switch",0)==1)
				&& TextUtils.isEmpty(app.spUtils.getString2("phone"))){
			Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
			intent.putExtra("from_which_page", 9);
			startActivityForResult(intent, 1);   //跳转到发验证码
		}
		return R.layout.ql_activity_login_qq;
	}

	/**
	 * initBrokers may already call applyBrokerInfo, which runs loadTradeConfig, so the config is
	 * read twice. The address lines at the end overwrite tradeAddressList from the stored
	 * "addr_trade_qq" list.
	 */
	@Override
	public void initAdapter() {
        initBrokers();
        loadTradeConfig();   // 根据配置获取账号类型和安全方式

        String szCode = app.spUtils.getString2("account_qq");  //QQ账号
        if (!TextUtils.isEmpty(szCode)) {
            accountZjzh = szCode;
            // The field shows the masked form; the unmasked value stays in accountZjzh for the
            // login click.
            accountInput.setText(StringUtils.maskMiddle(szCode));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
        String str=app.spUtils.getString2("ProgressTimeQQ_progress");
        // A saved minute value overrides app.ProgressTimeQQ, so the choice made in the minute
        // popup survives restarts.
        if(!TextUtils.isEmpty(str)){
            minuteText.setText(str+ "分钟");
            app.ProgressTimeQQ = str;
        }else{
            minuteText.setText(app.ProgressTimeQQ + "分钟");  // 显示分钟
        }
        if (authCodeMode == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }

        List<String> mAddrTradeList = app.spUtils.getStringList("addr_trade_qq");  //服务器地址
        String selectAddr = app.spUtils.getString2("select_addr_trade_qq");         //选择的QQ服务器地址
        // Example: stored ["x|srvA", "y|srvB"] with selection "srvB" gives ["y|srvB"]; an empty or
        // unmatched selection keeps the whole list.
        List<String> list = filterByKeyword(mAddrTradeList, selectAddr);  //返回含所选文字的服务器地址

        tradeAddressList = list;
    }
	/**
	 * Runs before initAdapter needs the views. It also sets authCodeMode and loads app.COUNTQQ,
	 * which pruneAccountRecords uses as the highest saved-account slot.
	 */
	@Override
	public void findViews() {
		rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
		authCodeMode = app.getMIniFile().getInt("LoginAuthCode","authcode",0);  // 是否需要验证码
		brokerNameText = rootView.findViewById(R.id.tv_qs);
		brokerIcon = rootView.findViewById(R.id.iv_qsicon);  //图标
		accountInput = rootView.findViewById(R.id.et_user);
		passwordInput = rootView.findViewById(R.id.et_pwd);
		accountTypeText = rootView.findViewById(R.id.tv_type);
		loginButton = rootView.findViewById(R.id.btn_login_trade);
		minuteLayout = rootView.findViewById(R.id.layout_loginqq_on);   //分钟的选择
		minuteText = rootView.findViewById(R.id.tv_loginqq_minute);
		accountManageIcon = rootView.findViewById(R.id.iv_user);
		authCodeInput = rootView.findViewById(R.id.et_authCode);
		authCodeImage = rootView.findViewById(R.id.iv_authCode);
		authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
		clearText = rootView.findViewById(R.id.tv_clear);
        securePrefs = PreferenceHelper.getInstance(context);
        // This is the highest slot index used so far; saveCurrentAccount increments it before
        // writing, so the first save with a stored 0 goes to slot 1.
        app.COUNTQQ = app.spUtils.getInt("QQACCOUNTVELUE");   //从SharedPreferences读取
		authTypeButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        bindClickListeners();
	}

	

    /**
     * Restores the saved broker's name, icon and addresses, and wires the broker row.
     */
    public void initBrokers(){
		// 券商代码
		int Qsdm = app.getMIniFile().getInt("login","qsdm",-1);
		// Only login/qsdm equal to 0 continues; a missing key reads as -1 and returns before any
		// listener is set here.
		if(Qsdm != 0) return;
		// A stored code of 0 means no broker has been picked yet, so the prompt text is shown
		// instead.
		int top_qsdm = app.spUtils.getInt("brokers_code");
		//券商代码 首次为0
		if(top_qsdm !=0){
			// 设置券商名称和图标
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString2("brokers_name");
			applyBrokerInfo(app.mBrokersInfo);
		}else{
			brokerNameText.setText("请选择券商");
		}
		// bindClickListeners sets this same listener again, so the account-type picker works even
		// when the early return above skips this line.
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		//设值券商点击事件
		if(app.mBrokersInfo != null && app.isGpLogin){
			// 登录后不允许再改券商和类型
		}else{
			//设置券商点击事件
			rootView.findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
		}

	}

	/**
	 * Makes a 4-character code and draws it. In debug builds the input is pre-filled only when
	 * safeType is 0; in other builds it is cleared so each new image needs fresh input.
	 */
	private void refreshCaptcha() {
		captchaCode = captchaGenerator.generateCode(4);
		authCodeImage.setBackgroundDrawable(captchaGenerator.createCaptchaImage(captchaCode));
        captchaGenerator.createCaptchaImage(captchaCode).getBitmap().recycle();
		if(QlMobileApp.getInstance().getIsDebug()){
			if (safeType == 0) {//普通输入验证码
				authCodeInput.setText(captchaCode);
			}
		}else{
			authCodeInput.setText("");
		}
	}
	//按钮点击
	protected void bindClickListeners() {
		loginButton.setOnClickListener(this);
		minuteLayout.setOnClickListener(this);
		accountManageIcon.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
		authTypeButton .setOnClickListener(this);
		clearText.setOnClickListener(this);
	}


	/**
	 * The login branch checks in this order: network, non-empty account, accountName resolution,
	 * non-empty password, captcha, then phone-state permission. Any failure returns before a
	 * connection starts.
	 */
	@Override
	public void onClick(View view) {
		int i = view.getId();
		if (i == R.id.btn_login_trade) {
			String szCode = accountInput.getText().toString().trim();
			password = passwordInput.getText().toString().trim();
			//本地校验
			if (!DeviceInfoUtil.isNetworkAvailable(context)) {
				showMessageDialog("请检查网络是否连接!");
				return;
			}
			if (TextUtils.isEmpty(szCode)) {
				showToast("输入账户不能为空！");
				return;
			}
			// This must come after the empty check, because the masked text alone may not be the
			// real account.
			accountName = StringUtils.fallbackIfMasked(szCode, accountZjzh);
			if (TextUtils.isEmpty(password)) {
				showToast("输入密码不能为空！");
				return;
			}
			//验证码是否正确
			if (!verifyCaptcha()) {
				return;
			}
			// 判断 READ_PHONE_STATE 权限
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission Denied"); //请求获取手机信息一次
				// Request code 122 sends the flow to onRequestPermissionsResult, which connects
				// whether or not permission is granted.
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
			} else {
				DebugLog.logInfo(TAG,"READ_PHONE_STATE Permission 已授权");//也要获取一次信息
				// 获取IMEI、IMSI、ICCID、phone
				app.IMEI = DeviceInfoUtil.getImei(getActivity());
				app.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
				app.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
				app.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());

				// From here, replies arrive in handleResultMessage through the handler that
				// loginWithAddresses installs.
				loginWithAddresses(tradeAddressList);

			}
		} else if (i == R.id.layout_loginqq_on) {//QQ显示时间
			minutePopup = new LoginProgressPopup(getActivity(),0);
			minutePopup.setAnimationStyle(R.style.PopupAnimation);
			if (minutePopup.isShowing()) {
				minutePopup.dismiss();
			} else {
				minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
				boolean b=minutePopup.isShowing();
				// The listener saves the picked minutes with putEncryptedString under
				// "ProgressTimeQQ_progress", which initAdapter reads on the next start.
				minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
					@Override
					public void onLogin(String minuteLogin) {
						minuteText.setText(minuteLogin + "分钟");
						app.spUtils.putEncryptedString("ProgressTimeQQ_progress",minuteLogin);
						app.ProgressTimeQQ = minuteLogin;
					}
				});
			}
		} else if (i == R.id.iv_user) {
			Intent intent = new Intent(getActivity(), AccountManageActivity.class);
			intent.putExtra("from_which_page_account", 13);
			// Request code 0; onActivityResult reads the chosen account when the result code is
			// 577.
			startActivityForResult(intent, 0);
		} else if (i == R.id.iv_authCode) {
			refreshCaptcha();
		} else if (i == R.id.iv_accType) {
            DebugLog.logInfo(TAG,"点击选择账号类型"+accountTypes.size() );
            // With one option or none there is nothing to choose, so no picker opens.
            if (accountTypes.size() <= 1) return;	                //设置 账号类型点击事件
            showAccountTypePicker(accountTypes);
        } else if (i == R.id.bt_check) {
            // Same rule as for account types: a single security mode is fixed and needs no picker.
            if (authTypes.size() <= 1) return;
            showAuthTypePicker(authTypes);
        } else if (i == R.id.tv_clear) {
            accountInput.setText("");

        }
	}

	/**
	 * Runs on the main thread because applyBrokerInfo touches views. A null broker is ignored;
	 * otherwise code and name are saved for initBrokers on the next start.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BrokersEvent event) {
		BrokersInfo mInfo = event.getBrokers();
		if (mInfo == null) {
			return;
		}
        applyBrokerInfo(mInfo);
		app.spUtils.putInt("brokers_code", mInfo.qsdm);//券商代码
		app.spUtils.putEncryptedString("brokers_name", mInfo.qsName);//券商名称
	}

	/**
	 * Checks only resultCode, so a cancel from either started screen posts LoginEvent(0, 0) and
	 * finishes the host activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Activity activity = getActivity();
		if (resultCode == activity.RESULT_CANCELED) {  //取消
			EventBus.getDefault().post(new LoginEvent(0, 0));
			getActivity().finish();
		} else if (resultCode == 577) {//账户管理
			// The unmasked account is kept for login while the field shows only the masked form.
			accountZjzh = data.getStringExtra("account_qq_zjzh");

			accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_qq_zjzh")));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
		}
	}

	/**
	 * Shows the broker and rebuilds its trade-server list. Entries come from the stored
	 * "addr_list" string and the bundled brokers.cfg addr_list/add value. Only entries containing
	 * the broker name and not containing "股票" are kept. The list is then saved, narrowed by the
	 * saved selection, and the trade config is reset and reloaded.
	 */
	private void applyBrokerInfo(BrokersInfo info) { // 券商实体类  信息存在sp中
		// 设置券商名称和图标
		brokerNameText.setText(info.qsName);
		app.mBrokersInfo = info;
		int brokerBar = info.qsdm; //获取券商代码
		// Example: qsdm 34 looks up mipmap "appicon_34"; getIdentifier returns 0 when no such
		// resource exists, and login_icon is shown instead.
		String ResourceName = "appicon_" + brokerBar;
		int imgId = getResources().getIdentifier(ResourceName, "mipmap", context.getPackageName());
		DebugLog.logInfo(TAG, "imgId:" + imgId);
		brokerIcon.setImageResource(imgId == 0 ? R.mipmap.login_icon : imgId); //设置图标
		HashSet<String> addressSet = new HashSet<String>();
		String serverAddrList = app.spUtils.getString2("addr_list"); // 当前券商的服务器地址
		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG, "serverAddrList="+serverAddrList);
			// The number of "|" characters bounds the keys read as addr1..addrN; the loop also
			// stops at the first key that yields an empty value.
			int qsCount = countOccurrences(serverAddrList, "|");
			for (int i = 1; i <= qsCount; i++) {       //截取含当前券商的服务器
				// Reads the value stored under key "addr"+i, with '=' and ',' passed as the
				// separators.
				String serverAddr = StringUtils.extractField(serverAddrList, "addr" + i, '=', ',');
				if (TextUtils.isEmpty(serverAddr)) {
					break;
				}
				if (serverAddr.contains(info.qsName) && !serverAddr.contains("股票")) {
					DebugLog.logInfo(TAG, "serveraddr:" + serverAddr);
					// The whole entry is kept. The HashSet merges duplicates
					// across the stored list and the bundled brokers.cfg list.
					addressSet.add(serverAddr); // 包含指定的服务器地址放入集合
				}
			}
		}

		IniFile iniFile = new IniFile();
		iniFile.parse(iniFile.readAsset(context, "brokers.cfg"));
		String addrList = iniFile.getValue("addr_list","add", "");
		DebugLog.logInfo(TAG, "addrList="+addrList);
		int qsCount = countOccurrences(addrList, "|");
		for (int i = 1; i <= qsCount; i++) {
			String addrStr = StringUtils.extractField(addrList, "addr" + i, '=', ',');
			if (TextUtils.isEmpty(addrStr))
			{
				break;
			}
			if (addrStr.contains(info.qsName) && !addrStr.contains("股票")) {  //含指定服务器的地址
				DebugLog.logInfo(TAG, "localaddr:" + addrStr);
				addressSet.add(addrStr);
			}
		}
		// The list follows HashSet iteration order, not source order, so the index used in
		// showAddressPicker depends on this saved order.
		List<String> serverAddrSet = new ArrayList<String>();
		serverAddrSet.addAll(addressSet);
		for (String s : serverAddrSet) {
			DebugLog.logInfo(TAG, "Final addr--->" + s);
		}

        app.spUtils.putStringList(serverAddrSet,"addr_trade_qq"); // 存储服务器地址
        // Sets tradeAddressList again here so a broker change affects the next login click without
        // reopening the screen.
        tradeAddressList = filterByKeyword(serverAddrSet, app.spUtils.getString2("select_addr_trade_qq"));
        // tradeConfig is reassigned after the reset because loadTradeConfig only loads it when
        // null.
        app.resetConfigurationFile();   //替换配置文件
		//重新读取配置表
		tradeConfig = app.getTradeCfg();
		loadTradeConfig();
	}

	/**
	 * Counts matches by searching again from one past each hit; -2 is a sentinel so the first
	 * search starts at 0. Example: "a|b|c" finds 1 and 3 and returns 2; an empty string returns 0.
	 */
	private int countOccurrences(String str, String substr) {
		int count = 0;
		int pos = -2;
		while (pos != -1) {
			if (pos == -2) {
				pos = -1;
			}
			pos += 1;
			pos = str.indexOf(substr, pos);
			if (pos != -1) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Rebuilds both choice lists from the login section. Entries are split on '|' and fields on
	 * ','. Account types take the label from token 1 and the code from token 2; security modes
	 * take the code from token 3. The saved or first account type is applied, then
	 * updateAuthCodeView sets the security mode.
	 */
	private void loadTradeConfig() {  // 读取交易配置文件
		if (tradeConfig == null) {
			tradeConfig = app.getTradeCfg();	//获取*.cfg
		}
		// 账号类型
		String strZhlx = tradeConfig.getValue("login", "账号类型", "");
		// 安全方式
		String strAqfs = tradeConfig.getValue("login", "安全方式", "");
		// Kept in app.fileVersion so sendLoginRequest can send it as fileVersion.
		app.fileVersion = tradeConfig.getValue("base", "ver", "");

        DebugLog.logInfo(TAG,"账号类型:"+strZhlx);
        DebugLog.logInfo(TAG,"安全方式:"+strAqfs);
		// 应用账号类型，默认选第一项
		String[] strZhlxArray = strZhlx.split("\\|");
		accountTypes.clear();
		if (strZhlxArray.length >0) {
			for (int i = 0; i < strZhlxArray.length; i++) {
				ChoiceOption option = new ChoiceOption();
				option.label = StringUtils.extractToken(strZhlxArray[i], 1, ',');
				option.code = StringUtils.parseIntAtIndex(strZhlxArray[i], 2, ',');
				StringUtils.parseIntAtIndex(strZhlxArray[i], 3, ',');
				accountTypes.put(i,option);
			}
		}
        int accType = app.spUtils.getIntWithDefault("account_type_qq",-1);	//帐号类型
        // -1 means no saved choice, so the first configured code is used; a saved code is kept
        // even if the new config lacks it.
        accType = (accType == -1) ? accountTypes.get(0).code : accType;
		// Code 7 is labelled as customer number; every other code is labelled as fund account.
		// showAccountTypePicker uses the same rule.
		if(accType == 7){
            accountTypeText.setText("账户类型(客户号)");
		}else{
            accountTypeText.setText("账户类型(资金账号)");
		}
		accountType = accType;

		//应用安全方式，默认选第一项
		String[] strAqfsArray = strAqfs.split("\\|");
		authTypes.clear();
		if (strZhlxArray.length >0) {
			for (int i = 0; i < strAqfsArray.length; i++) {
				ChoiceOption option = new ChoiceOption();
				option.label = StringUtils.extractToken(strAqfsArray[i], 1, ',');
				option.code = StringUtils.parseIntAtIndex(strAqfsArray[i], 3, ',');
				StringUtils.parseIntAtIndex(strAqfsArray[i], 2, ',');
                authTypes.put(i,option);
			}
		}
        // Must run after authTypes is rebuilt, because it picks safeType from that list.
        updateAuthCodeView();
	}

	/**
	 * 是否需要校验验证码
	 */
	private boolean verifyCaptcha() {
		boolean flag = true;
		if (safeType != 0) {
			return flag;
		}
		String code = authCodeInput.getText().toString().trim();
		// 验证码校验
		if (authCodeMode == 1) {// 图片验证码
			if (code.length() < 1) {
				showMessageDialog("请输入验证码!");
				flag = false;
			} else if (!captchaCode.equals(code)) {
				showMessageDialog("验证码不正确!");
				refreshCaptcha();
				flag = false;
			}
		}
		return flag;
	}
	/**
	 * 修改双向认证的账号模式的口令
	 * @param view
	 */
	public void modfiyPwd(View view){
		EditText pwdEditText = view.findViewById(R.id.et_pwd);
		EditText newPwdEditText = view.findViewById(R.id.et_newPwd);
		EditText confirmPwdEditText = view.findViewById(R.id.et_confirmPwd);

		String pwd = pwdEditText.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			showToast("请输入原密码");
			return;
		}
		String newPwd = newPwdEditText.getText().toString().trim();
		if (TextUtils.isEmpty(newPwd)) {
			showToast("请输入新密码");
			return;
		}
		String confirmPwd = confirmPwdEditText.getText().toString().trim();
		if (TextUtils.isEmpty(confirmPwd)) {
			showToast("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(newPwd,confirmPwd)) {
			showToast("新密码与确认密码不一致,请重新输入");
			return;
		}
		commandPassword = newPwd;
		requestModifyPassword(pwd,newPwd,4);//发送修改口令请求
	}



	/**
	 * Connection and login replies drive the flow here. what 100 advances the steps by arg1 (and
	 * arg2 for the confirmation book). what 102 carries an error text, what 106 an exception or
	 * info text, and what 204 a connection failure. Most failure branches close the loading popup
	 * and replace the captcha.
	 */
	@Override
	public void handleResultMessage(Message msg) {
		int what = msg.what;
        switch (what) {
            case 100:
                if (msg.arg1 == 0) {
                    // 开始登录
                    password = passwordInput.getText().toString().trim();
                    // Fields are read again here because the user may have edited them between the
                    // click and this message.
                    commandPassword = authCodeInput.getText().toString().trim();
                    requestLogin(accountName, password, accountType);

                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // 请求双向认证信息
                    if (!TextUtils.isEmpty(app.qqAccountInfo.mBasicInfo.Confirmation) && app.qqAccountInfo.mBasicInfo.Confirmation.contains("0x3024")) {
                        app.mTradeqqNet.sendAccountPwd(accountName, password);
                    } else {
                        proceedLogin();
                    }
                } else if (msg.arg1 == 25) {
                    showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    // After a successful command-password change, the new value is stored and
                    // login completes the same way as in proceedLogin.
                    app.qqAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    app.isTradeLogin = true;
                    onLoginSuccess();
                    recordLoginTime();
                    getActivity().finish();

                } else if (msg.arg2 == 18 && msg.arg1 == 2) {
                    if (msg.obj instanceof RecordSet) {
                        showConfirmBook((RecordSet) msg.obj);
                    }
                }
                break;
            case 102:
                if (msg.obj instanceof String) {
                    String errorMessage = (String) msg.obj;
                    // Only for broker code 34: a machine-binding error switches safeType to 1 and
                    // retries login once. The safeType != 1 guard stops a second retry from
                    // looping.
                    if (app.getMIniFile().getInt("login","qsdm",0) == 34 
							&& errorMessage.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");		//绑定后需要登录一次
						safeType = 1;
						requestLogin(accountName,password,accountType);
						return;
                    }
                    dismissLoading();
                    // A connection failure gets the error dialog with the server-picker option
                    // instead of a plain message.
                    if(errorMessage.contains("连接交易服务器失败")){
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    }
                    if (dialogUtils == null || !dialogUtils.isShowing()) {
                        showMessageDialog((String) msg.obj);
                    }
                }
                refreshCaptcha();
                // arg1 36 continues into proceedLogin even after the error text is shown.
                if (msg.arg1 ==36){
                    proceedLogin();
                }
                break;
            case 106: {
                dismissLoading();
                if (msg.arg1 == 1) {// 连接交易服务器异常
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    if (msg.obj instanceof String) {
                        String info = (String) msg.obj;
                        showToast(info);
                    }
                }
                refreshCaptcha();
                break;
            }
            case 204:
                dismissLoading();
                // Network availability decides between the server-choice dialog and a plain toast.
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
	 * 显示账号类型选项菜单
	 */
	private void showAccountTypePicker(final SparseArray<ChoiceOption> options) {

		String[] accountTypeNames = new String[options.size()];
		int checkItem = 0;
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).code == accountType){
				checkItem = i;
			}
			accountTypeNames[i] = options.get(i).label;
		}
		MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
		functionDialog.showListWithSelection(accountTypeNames, checkItem, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {
                app.spUtils.putInt("account_type_qq",options.get(position).code);
				accountType =options.get(position).code;
				if(options.get(position).code == 7){
                    accountTypeText.setText("账户类型(客户号)");
				}else{
                    accountTypeText.setText("账户类型(资金账号)");
				}
			}
		});
		functionDialog.show();
	}
	/**
	 * 显示安全方式选项菜单
	 */
	private void showAuthTypePicker(SparseArray<ChoiceOption> options){
		int checkItem = 0;
		String[] accountTypeNames = new String[options.size()];
		for (int i = 0; i < options.size(); i++) {
			if (options.get(i).code == safeType ){
				checkItem = i;
			}
			accountTypeNames[i] = options.get(i).label;
		}
		MultiFunctionDialog functionDialog = new MultiFunctionDialog(getActivity());
		functionDialog.showListWithSelection(accountTypeNames, checkItem, new MultiFunctionDialog.ItemSelectListener() {
			@Override
			public void onItemSelected(String item, int position) {    //点击安全模式后设置
				app.spUtils.putInt("auth_code_qq",options.get(position).code);
				safeType = options.get(position).code;
				
				if (options.get(position).code == 0) {
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeInput.setHint("请输入验证码");
					refreshCaptcha();
				} else {
					authCodeImage.setVisibility(View.GONE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请输入口令验证码");
					authCodeInput.setText("");
				}
				authTypeButton.setText(item);
			}
		});
		functionDialog.show();
	}


    /**
     * Sets safeType and the auth-code widgets from authTypes. With one option its code is forced;
     * the selector is hidden only when that code is 0. With several, the saved "auth_code_qq"
     * value or the first code is used, and a saved code absent from the list leaves the button
     * label unchanged.
     */
    private void updateAuthCodeView() {
		if (authTypes.size() > 0) {
            int authCode = app.spUtils.getIntWithDefault("auth_code_qq",-1); //安全方式
			authCode = (authCode == -1) ? authTypes.get(0).code : authCode;
			if (authTypes.size() == 1) {//安全方式只有一个选项
				authCode = authTypes.get(0).code;
				if (authTypes.get(0).code == 0){//0普通输入验证码
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authTypeButton.setVisibility(View.GONE);
					authCodeImage.setVisibility(View.VISIBLE);
					authCodeInput.setHint("请输入验证码");

				} else {
					authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请口令验证码");
					authCodeInput.setText("");
					authTypeButton.setText(authTypes.get(0).label);
				}
			} else {// 安全方式有多个选项
				for(int index=0;index <authTypes.size(); index++){
					if (authTypes.get(index).code == authCode){
						authTypeButton.setText(authTypes.get(index).label);
						break;
					}
				}
				if (authCode == 0 ) {
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
					authCodeImage.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
					authCodeInput.setHint("请输入验证码");
				} else {
					authCodeImage.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
					authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					authCodeInput.setHint("请输入口令验证码");
					authCodeInput.setText("");
				}
			}
            safeType = authCode;
		}
	}

	/**
	 * 保存本次登录时间，时间格式 yyyy-MM-dd HH:mm:ss
	 */

	private void recordLoginTime() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String format = simpleDateFormat.format(new Date());
		DebugLog.logError("当前时间："+format);
        app.spUtils.putEncryptedString("login_time_qq", format+"");//当前时间

	}

	/**
	 * 登录成功的回调处理
	 */
	private void onLoginSuccess() {
        app.spUtils.putEncryptedString("account_qq",accountName);//QQ交易账号
		pruneAccountRecords();
		EventBus.getDefault().post(new LoginEvent(1,3));
        // startHeartbeat runs off the main thread. Its exceptions are only printed, so a failure here
        // does not undo the login.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
					app.mTradeqqNet.startHeartbeat();   //开启定时连接服务器
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
	}

	/**
	 * 保存账号信息
	 */
	private void saveCurrentAccount() {
		app.COUNTQQ = app.COUNTQQ +1;
        Account mAccount = new Account();
		String accName = accountName;//账号
		String accPwd = password;//密码
		// 填账号信息
        mAccount.accName = accName;
        mAccount.accPwd = accPwd;
		// 填账号下股东账户数组
		for (AccountInfo.StockHolderInfo holder : app.qqAccountInfo.gdzhList) {
			String gdzh = holder.gdzh;
			Shares shares = new Shares();
            shares.shaName = gdzh;
            mAccount.lst.add(shares);
		}
		// 转jsonstring存储
		// bean对象转Json
        AccountStore.saveAccount(mAccount,gson,securePrefs,"QQ_Account"+app.COUNTQQ);//登录成功则保存当前账号信息
    }
	/**
	 * 保存当前账号,剔除重复账号
	 */
	private void pruneAccountRecords() {
		for (int i=0;i<app.COUNTQQ+1;i++){
			if (AccountStore.loadAccount(gson,securePrefs,"QQ_Account"+i)!=null){
				String s=AccountStore.loadAccount(gson,securePrefs,"QQ_Account"+i).accName;
				if (TextUtils.equals(s,accountName)){
					AccountStore.removeAccount(securePrefs,"QQ_Account"+i);
					break;
				}
			}
		}
		saveCurrentAccount();
		app.spUtils.putInt("QQACCOUNTVELUE",app.COUNTQQ);
	}



	/**
	 * 选择服务器地址
	 */
	private void showAddressPicker() {
        List<String> mTradeList = app.spUtils.getStringList("addr_trade_qq"); //保存的服务器地址
		String curSvrAddrStr = app.mConnectAddress.qqAddress;
		if (mTradeList != null && mTradeList.size() >= 1) {
			List<String> serverAddrList = new ArrayList<String>();
			int checkedNo = 0;
			int index = 0;
			for (String addr : mTradeList) {
				String s = StringUtils.extractToken(addr, 2, '|');
				if (TextUtils.equals(addr, curSvrAddrStr)) {
					s += " (当前连接服务器)";
					checkedNo = index;
				}
				serverAddrList.add(s);
				index++;
			}
			addressPickerShowing = true;
			//弹框
			SingleChoiceDialog singleChoiceDialog = new SingleChoiceDialog(context);
			//先设置数据在设置点击事件
			singleChoiceDialog.setDialogTitle("选择交易服务器");
			singleChoiceDialog.setData(serverAddrList, checkedNo, new SingleChoiceDialog.OnChoiceListener() {
				@Override
				public void onChoiceSelected(String option, int position) {
					List<String> newList = new ArrayList<>();
					newList.add(mTradeList.get(position));
					DebugLog.logInfo("address==选择==>" + newList.get(0));
					//newList里只存一个地址
					loginWithAddresses(newList);
					addressPickerShowing = false;
				}
			});
			// Closing the dialog without a choice also clears the flag, so later errors can show
			// their dialog again.
			singleChoiceDialog.setOnDismissListener(d -> addressPickerShowing = false);
			singleChoiceDialog.show();
		}
	}

	/**
	 * 用指定的地址连接交易服务器
	 */
	private void loginWithAddresses(List<String> addresses) {
		addressPickerShowing = false;
		// 拨号连接交易服务器
		showLoading("登录中，请稍侯...");
		app.initQqTradeNet(addresses);
		if (app.mTradeqqNet == null) {
            showToast("无期权交易连接地址");
			dismissLoading();
			return;
		}
		app.mTradeqqNet.setHandler(handler);
		DebugLog.logInfo(TAG, "是否断开连接：" + app.mTradeqqNet.isConnected());
		if (!app.mTradeqqNet.isConnected()) {
			app.mTradeqqNet.connect();
		} else {
			// 请求版本
			app.mTradeqqNet.startOptionConnect("20090514.01");
		}
	}
	/**
	 * 发送双向认证请求
	 * */
	private void sendMutualConfirm(String returnValue){
		app.mTradeqqNet.setHandler(handler);
		SdxInfo info = new SdxInfo();

		info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		info.mutualValue = returnValue;
		app.mTradeqqNet.sendMutualInfo(info);
	}

	/**
	 * 发送修改认证口令请求
	 * */
	private void requestModifyPassword(String oldPwd,String newPwd,int pwdType){
		app.mTradeqqNet.setHandler(handler);
		ModfiyPwdBean info = new ModfiyPwdBean();
		info.zjzh = app.qqAccountInfo.mBasicInfo.ZJZH;
		info.tradePwd = app.qqAccountInfo.mBasicInfo.PassWord;
		info.pwd = oldPwd;
		info.newPwd = newPwd;
		info.pwdType = pwdType;
		app.mTradeqqNet.requestModifyPwd(info);
	}

	/**
	 * 联网错误对话框
	 */
	private void showErrorDialog(String msg) {
		if (addressPickerShowing) return;
		try {
			if (dialogUtils != null && dialogUtils.isShowing()) {
				dialogUtils.cancel();
				dialogUtils.dismiss();
				dialogUtils =null;
			}
			dialogUtils = new DialogUtils(context, "提示", msg, null, true);
			dialogUtils.setonClick(new IClickCallBack() {
				@Override
				public void onClickCancel() {
					dialogUtils.dismiss();
				}

				@Override
				public void onClickOk() {
					showAddressPicker();
					dialogUtils.dismiss();
				}
			});
			dialogUtils.show();
		} catch (Exception e) {
			DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
		}
	}

	/**
	 * One configured choice: the label shown in pickers and the numeric code saved and sent to the
	 * server.
	 */
	private class ChoiceOption {
		public String label = "";
		public int code;
	}

	/**
	 * 显示经过双向认证后   的确认书信息  （和首页确认书显示一样）
	 */
	private void showConfirmBook(RecordSet record){
		String confirm_content = "";
		int totalCount = record.getCount();
		for(int i=0;i<totalCount;i++){
			record.getNumber(i);
			String content = record.getText(559);
			int length = record.getLength(1820);
			confirm_content += content +"\n";
		}
		if(TextUtils.isEmpty(confirm_content)) {
			// 不需要确认书
			checkRiskInfo();
		}else{
			// 有确认书,确认后再服务器双向认证
			ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance("确认书",confirm_content, new IClickCallBack() {
				@Override
				public void onClickCancel() {
					Toast.makeText(context,"用户取消登录",Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onClickOk() {
					sendMutualConfirm("1");
					checkRiskInfo();
				}
			});
			dialogFragment.show(getFragmentManager(), "");
		}
	}

	/**
	 * Request 122 comes from the login click. Either outcome connects: a grant reads the real
	 * identifiers, and a denial puts fixed placeholder text in the IMEI and IMSI fields and empty
	 * strings in the others.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 122:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 获取IMEI、IMSI、ICCID
					app.IMEI = DeviceInfoUtil.getImei(context);
					app.IMSI = DeviceInfoUtil.getSubscriberId(context);
					app.ICCID = DeviceInfoUtil.getSimSerialNumber(context);
					app.LINENUMBER = DeviceInfoUtil.getLine1Number(context);
					loginWithAddresses(tradeAddressList);
				} else {
					app.IMEI = "NoPermissionGetIMEI";
					app.IMSI = "NoPermissionGetIMSI";
					app.ICCID = "";
					app.LINENUMBER = "";
					loginWithAddresses(tradeAddressList);
				}
				break;
		}
	}
	// 取第一个包含关键字的地址，没有则返回原列表
	private List<String> filterByKeyword(List<String> addressList, String keyword) {
        List<String> filteredAddresses = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            for (String address : addressList) {
                if (address.contains(keyword)) {
                    filteredAddresses.add(address);
                    break;
                }
            }
        }
        if (filteredAddresses.size() == 0) {
            return addressList;
        } else {
            return filteredAddresses;
        }

	}

/**
	 * 检查风险信息
	 */
	private void checkRiskInfo() {
		AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
		String riskInfo = basicInfo.RiskInfo;
		String buttonName = basicInfo.MutualInfo; //按钮名

		if(!TextUtils.isEmpty(riskInfo)){
			Bundle bundle = new Bundle();
			bundle.putString("dialog_content",riskInfo);
			bundle.putString("dialog_button",buttonName);
			SdxDialogFragment dialogFragment = SdxDialogFragment.newInstance(bundle);
			dialogFragment.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
				@Override
				public void onButtonClick(SdxDialogFragment.DialogButton button) {
					if ("2".equals(button.key)) {
						proceedLogin();
					}
				}
			});
			dialogFragment.show(getFragmentManager(),"");
		} else {
			proceedLogin();
		}
    }
	
/**
	 * 继续执行登录业务
	 */
	private void proceedLogin() {
		AccountInfo.BasicInfo basicInfo = app.qqAccountInfo.mBasicInfo;
		basicInfo.safeType = safeType;
        basicInfo.accountType = accountType;
        basicInfo.PassWord = password;
		basicInfo.CommandPassWord = commandPassword;
		// 是否需要修改认证口令
		if ("1".equals(basicInfo.loginType)) {		//修改密码弹框
            showChangePasswordDialog();
		} else {
			app.isTradeLogin = true;
			onLoginSuccess();
			recordLoginTime();  // 保存该券商账户登录的时间
			getActivity().finish();
		}
    }
/**
	 * 展示修改认证口令界面	 弹框
	 */
	private void showChangePasswordDialog() {
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd,null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(context);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String item, int position) {
                modfiyPwd(view);	//调用修改认证密码接口
            }
        });
        dialog.show();
	}

	/**
	 * 在后台发送登录请求
	 */
	public void requestLogin(final String zjzh,final String pass,final int zhlx ) {
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				//--发送登录请求--
                sendLoginRequest(zjzh,pass,zhlx,DeviceInfoUtil.getIpAddress());
			}
		});
	}


	/**
	 * 发送登录请求
	 * @param zjzh
	 * @param pass
	 * @param zhlx
	 * @param ip
	 */
	private void sendLoginRequest(final String zjzh, final String pass, final int zhlx, final String ip) {
		DebugLog.logInfo(TAG,"IMEI:" + app.IMEI);
		app.mTradeqqNet.setHandler(handler);
		TradeLoginBean info = new TradeLoginBean();
		info.type = zhlx;//账号类型
		info.att = 6;//属性类型登录
		info.market = 0;//默认0
		info.account = zjzh;//资金账号
		info.tradePwd = pass;//密码
		info.phone = app.spUtils.getString2("phone");
		info.ip = ip;
		info.mac = DeviceInfoUtil.getMacAddress2(context); //网卡信息
		info.imei = app.IMEI; //imei
		info.imsi = app.IMSI;
		info.iccid = app.ICCID;
		info.lineNumber = app.LINENUMBER;
		info.version = "V5.4.0.63(20210309)";
		info.code_yyb = app.yybCode; //营业部编码
		// 添加手机型号和系统版本号
		info.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
		//判断安全方式，送对应密码
		if (safeType == 4) {
			info.safeType = safeType;
			info.safePwd = authCodeInput.getText().toString().trim();   //动态码
		} else {
			info.safeType = safeType;//安全方式
			info.safePwd = "";
		}
		//发送登录请求
		info.fileVersion = app.fileVersion;
		app.mTradeqqNet.sendLogin(info);
		app.spUtils.putEncryptedString("qqlogin_info", new Gson().toJson(info));
	}

}
