/*
 * Runs the stock-trading login screen. It reads the account, the password and an optional captcha
 * or token, builds the server address list for the chosen broker, connects, and sends a login
 * request that carries device identifiers. initParams, initListener and initOther bind views and
 * load the login config. The Login button goes through onClick to connectTrade, and network
 * replies come back to onMessage, which sends the request and then walks the account hint, the
 * risk info and an optional password change before startTradeSession. State is shared through the
 * app object (connection, account info, preferences), and fromPage, taken from the launching
 * intent, decides where the screen goes after login.
 */
package com.sellalia.ui.guangzhou.login;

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
import com.sellalia.common.bean.Shares;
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
import com.sellalia.utils.DialogUtils;
import com.sellalia.utils.AccountStore;
import com.sellalia.utils.CallbackUtil;
import com.sellalia.utils.CaptchaGenerator;
import com.sellalia.utils.DebugLog;
import com.sellalia.utils.DeviceInfoUtil;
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

/**
 * 登陆
 *
 */

public class GuangZhouLoginForGPActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GuangZhouLoginForGPActivity.class.getSimpleName();
    /**
     * Stays -1 until initParams reads LoginAuthCode/authcode from the ini, which defaults to 0
     * there; only the value 1 shows the captcha row and turns on the local captcha check.
     */
    private int authCodeMode = -1;
    private String account;
    private String password;
	private TextView backView;
	private Button loginButton;
	private EditText accountInput;
	private EditText passwordInput;
	private LinearLayout minuteLayout;
	private TextView minuteView;
	/**
	 * Read from the "from_which_page" extra in initParams, and -1 when the extra is absent;
	 * setCancelResult and startTradeSession branch on it to pick a result code, a next activity or
	 * an event.
	 */
	private int fromPage = -1;
	private TextView titleView;
	private EditText authCodeInput;
    private RelativeLayout authCodeLayout;
    private ImageView authCodeImage;
    /**
     * Holds the text last drawn into the captcha image; checkAuthCode compares the typed code
     * against it.
     */
    private String authCodeValue;
    private RelativeLayout branchLayout;
    private Spinner branchSpinner;
    private ImageView yybIcon;
	private ImageView userIcon;

	private QlMobileApp mobileApp;
	private TextView accountTypeView;
	private Button authTypeButton;
	protected IniFile zhongtaiIni;
	/**
	 * Static, so it outlives a single activity instance. Each non-null entry has the form
	 * "name,number", built in loadBranchList and split by BranchAdapter.getView.
	 */
	private static String[] branchNames = null;
	/**
	 * currentBranch and branchIndex are set by BranchAdapter.getView when it draws the spinner's
	 * selected row; saveBusinessCode persists branchIndex.
	 */
	private String currentBranch = "";
	private int branchIndex = -1;
	LoginProgressPopup minutePopup;
	/**
	 * Set to 1 when the trade config asks for a branch and to -1 otherwise; it gates the branch
	 * row and saveBusinessCode.
	 */
	private int branchMode = -1;
	private CaptchaGenerator codeGenerator = new CaptchaGenerator();
	/**
	 * Preference store for saved account records, keyed "GP_Account" plus a slot number that
	 * app.COUNTGP tracks.
	 */
	public PreferenceHelper accountStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the config disables screenshots on password screens, FLAG_SECURE makes the system
		// block screenshots of this window and hide its content from non-secure displays.
		if(QlMobileApp.getInstance().mConfigInfo.getScreensInPwdDisabled()){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * With fromPage 2 the caller learns of the cancel through RESULT_CANCELED in its
	 * onActivityResult. Every other caller is told through a LoginEvent(0) posted on the default
	 * EventBus.
	 */
	private void setCancelResult() {
		if (fromPage == 2) {
			this.setResult(RESULT_CANCELED);
		} else {
			EventBus.getDefault().post(new LoginEvent(0));
		}
	}

    /**
     * Completes a successful login. It remembers the account under account_gp, stores an account
     * record, starts heartbeats, then acts on fromPage. Except for the early return under fromPage
     * 18, it ends by saving the login time and branch index and calling finish(). fromPage values
     * with no branch here only save and finish.
     */
    private void startTradeSession() {
    	DebugLog.logInfo(TAG, "fromWhere:" + fromPage);
		//保存登录账号
		app.spUtils.putString("account_gp", account);

        app.isGpLogin = true;
		saveGpAccount();
		/*
         * 发送心跳
         */
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mobileApp.mTradegpNet.startHeartbeat();
				DebugLog.logDebug(TAG, "run: 开始发送心跳");
			}
		}
		);
		t.start();

		if (fromPage == 2) {
            this.setResult(RESULT_OK);
        }else if (fromPage == 3) {
            finish();
        } else if (fromPage == 5) {
            Intent item = new Intent(GuangZhouLoginForGPActivity.this, LockUnlockActivity.class);
            startActivity(item);
        } else if (fromPage == 10) {
            this.setResult(988);
        } else if (fromPage == 9) {
            this.setResult(RESULT_OK);
        }else if(fromPage == 14){
            Intent intent = new Intent(GuangZhouLoginForGPActivity.this, TradeActivity.class);
            intent.putExtra("trade_index", 1);
            startActivity(intent);
        }else if(fromPage == 18){
            // For fromPage 18 the option-account name and the stock-account name must match. On a
            // mismatch it clears isGpLogin, cancels pending network work and returns without
            // finish(), so the screen stays open. The heartbeat thread above has already been
            // started by then.
            if(!TextUtils.equals(app.qqAccountInfo.mBasicInfo.NAME,app.gpAccountInfo.mBasicInfo.NAME)){
                showToastMessage("期权与股票账户不一致");
                app.isGpLogin=false;
                app.mTradegpNet.cancelPending();
                return;
            }
            // Reuses the launching intent with all its extras, only retargeted to the policy trade
            // screen, so whatever the caller passed is forwarded.
            Intent intent = getIntent();
            intent.setClass(GuangZhouLoginForGPActivity.this, QLPolicyTradeActivity.class);
            startActivity(intent);
        }
         saveLoginTime();
		saveBusinessCode();
		finish();
	}

    /**
     * When the account carries RiskInfo, shows it in a dialog whose buttons come from MutualInfo;
     * otherwise it goes straight to proceedLogin. Button keys "1" or "2" continue the login. Keys
     * "3" or "4" open QQBIniURL, either in a browser for http URLs or in RiskCheckActivity for
     * request 101, whose RESULT_OK resumes proceedLogin in onActivityResult. Other keys only close
     * the dialog.
     */
    private void showRiskInfo() {
        final String ris_info = mobileApp.gpAccountInfo.mBasicInfo.RiskInfo;
        if (!TextUtils.isEmpty(ris_info)) {
            Bundle args = new Bundle();
            args.putString("dialog_content", ris_info);
            args.putString("dialog_button", mobileApp.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
            dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton btn) {
                    dialog.dismiss();
                    if ("1".equals(btn.key) || "2".equals(btn.key)) {
                        proceedLogin();
                    } else if ("3".equals(btn.key) || "4".equals(btn.key)) {
                        String url = mobileApp.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            if (!url.toLowerCase().startsWith("http")
                                    && !url.toLowerCase().startsWith("https")) {
                                // A non-http value is read as comma-separated text, and the first
                                // character of its second field becomes the protocol index; for
                                // example "a,3bc" gives "3".
                                final String protocolIndex = url.split(",")[1]
                                        .substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + protocolIndex);
                                try {
                                    Intent intent = new Intent(GuangZhouLoginForGPActivity.this, RiskCheckActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("protical_index", protocolIndex);
                                    bundle.putInt("from_where", 2);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "riskInfo");
        } else {
            proceedLogin();
        }
    }

	/**
	 * Any RESULT_CANCELED closes this screen, whatever the request code, including the SMS check
	 * started in initData. Result 577 from the account manager carries a chosen account. RESULT_OK
	 * for request 101, the risk check, continues the login.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_CANCELED) {
			finish();
		}else if (resultCode == 577) {
			// The full account is kept apart from the masked text shown in the field, so onClick
			// can recover it through fallbackIfMasked.
			account_gp_zjzh = data.getStringExtra("account_gp_zjzh");
			accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
			accountInput.setSelection(accountInput.getText().toString().trim().length());
        }else if(requestCode==101 && resultCode==RESULT_OK){
			proceedLogin();
		}
    }

	/**
	 * The local captcha is checked only when safeType is 0 and authCodeMode is 1; every other
	 * combination passes. Example: mode 1, image "4821", typed "4812" gives a toast, a new captcha
	 * and false.
	 */
	private boolean checkAuthCode() {
		if (safeType != 0) {
			return true;
		}

		String code = authCodeInput.getText().toString().trim();
		if (authCodeMode == 1) {
			if (code.length() < 1) {
				showToast("请输入验证码!");
				return false;
			}
			// A wrong code also draws a fresh image, so the next attempt is checked against new
			// text.
			if (!authCodeValue.equals(code)) {
				showToast("验证码不正确!");
				refreshAuthCode();
				return false;
			}
		}
		return true;
	}

	/**
	 * Generates a new 4-character code and draws it as the captcha background. In debug builds
	 * with safeType 0 the field is pre-filled with the code. Outside debug the field is cleared,
	 * and in debug with any other safeType the field is left untouched.
	 */
	private void refreshAuthCode() {
		authCodeValue = codeGenerator.generateCode(4);
		authCodeImage.setBackgroundDrawable(codeGenerator.createCaptchaImage(authCodeValue));
		codeGenerator.createCaptchaImage(authCodeValue).getBitmap().recycle();
		if (QlMobileApp.getInstance().getIsDebug()){
			if(safeType == 0){
				authCodeInput.setText(authCodeValue);
			}
		}else {
			authCodeInput.setText("");
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login_trade:
			// The field may hold the masked form of a saved account; fallbackIfMasked below swaps
			// in the full value kept in account_gp_zjzh.
			String usr = accountInput.getText().toString().trim();
			// 登录密码
		    password = passwordInput.getText().toString().trim();
			if(!DeviceInfoUtil.isNetworkAvailable(GuangZhouLoginForGPActivity.this)){
				showToast("请检查网络是否连接!");
				return;
			}

			if (TextUtils.isEmpty(usr)) {
				showToastMessage("输入账户不能为空！");
				return;
			}
			// Checks run in order: network, account, password, captcha. The first failure shows a
			// message and stops before any connection is made.
			account = StringUtils.fallbackIfMasked(usr, account_gp_zjzh);

			if (TextUtils.isEmpty(password)) {
				showToastMessage("输入密码不能为空！");
				return;
			}
			if (!checkAuthCode()) {
			    return;
            }
			// Without READ_PHONE_STATE it asks with request code 122 and does not connect yet.
			// onRequestPermissionsResult connects whether or not the permission is granted, using
			// placeholder identifiers when it is denied.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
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
			break;
		case R.id.layout_logingp_on:
			minutePopup = new LoginProgressPopup(GuangZhouLoginForGPActivity.this, 1);
			minutePopup.setAnimationStyle(R.style.PopupAnimation);
			if (minutePopup.isShowing()) {
				minutePopup.dismiss();
			} else {
				minutePopup.showAtLocation(minuteLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
				minutePopup.isShowing();
				minutePopup.setListener(new LoginProgressPopup.OnLoginListener() {
					@Override
					public void onLogin(String minute) {
						// The chosen minutes are saved under ProgressTimeGP_progress and mirrored
						// into app.ProgressTimeGP; initListener reads them back on the next start.
						minuteView.setText(minute + "分钟");
						app.spUtils.putString("ProgressTimeGP_progress", minute);
						app.ProgressTimeGP = minute;
					}
				});
			}
			break;
		case R.id.tv_back:
			setCancelResult();
			finish();
			break;
		case R.id.iv_yyb2:
            // The branch icon only opens the spinner's dropdown; the pick is recorded when
            // BranchAdapter draws the selected row.
            branchSpinner.performClick();
			break;
		case R.id.iv_user:
            // Opens the account manager for request 1; a chosen account comes back as result 577
            // in onActivityResult.
            Intent intent = new Intent(GuangZhouLoginForGPActivity.this, AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
            break;
		case R.id.iv_authCode:
		    refreshAuthCode();
            break;
		case R.id.iv_accType:
			// Both type pickers open only when the config lists at least two options; with one or
			// none the tap does nothing.
			if (accountTypes.size() <= 1) {
				break;
			}
			showAccountTypeDialog(accountTypes);
			break;
		case R.id.bt_check:
			if (authTypes.size() <= 1) {
				break;
			}
			showAuthTypeDialog(authTypes);
			break;
		case R.id.tv_clear:
			accountInput.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Feeds the branch spinner from branchNames, with item and id both equal to the position.
	 * getView also records the branch under the spinner's current selection into currentBranch,
	 * branchIndex and app.yybCode, so those values change only as rows are drawn.
	 */
	private class BranchAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return branchNames == null ? 0 : branchNames.length;
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            GuangZhouLoginForGPActivity.BranchAdapter.ViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(appContext).inflate(R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.text = view.findViewById(R.id.tv_text);
                view.setTag(holder);
            } else {
                holder = (GuangZhouLoginForGPActivity.BranchAdapter.ViewHolder)view.getTag();
            }

            // Each entry splits into a label and a number; for example "Main,12" shows "Main" and
            // sets yybCode to "12". A null slot renders as empty text and is never taken as the
            // selection.
            String[] strArray = (branchNames[index] == null ? "" : branchNames[index]).split(",");
            if (index == branchSpinner.getSelectedItemPosition() && branchNames[index] != null) {
                currentBranch = branchNames[index];
                branchIndex = index;
                app.yybCode = strArray[1];
            }
            holder.text.setText(strArray[0] + "");
            return view;
        }

        public final class ViewHolder {

            public TextView text;
        }
    }

	/**
	 * Removes the first stored record in slots 0 to COUNTGP whose accName equals the current
	 * account. It then appends a fresh record through saveAccountRecord and persists the counter,
	 * so a repeat login moves the account to the newest slot and leaves its old slot empty.
	 */
	private void saveGpAccount() {
		for (int i = 0; i < app.COUNTGP + 1; i++) {
			if (AccountStore.loadAccount(gson, accountStore, "GP_Account" + i) != null
					&& TextUtils.equals(AccountStore.loadAccount(gson, accountStore, "GP_Account" + i).accName, account)) {
				AccountStore.removeAccount(accountStore,"GP_Account" + i);
				break;
			}
		}

		saveAccountRecord();
		app.spUtils.putInt("GPACCOUNTVELUE", app.COUNTGP);
	}

	/**
	 * Picks the auth mode: the stored auth_code_gp if one is set, else the first option; with a
	 * single option, that option's code always wins. Code 0 means image captcha with plain numeric
	 * input, and any other code hides the image and switches to hidden numeric token input. The
	 * result becomes safeType. With no options it returns early and safeType keeps its old value.
	 */
	private void updateAuthCodeView() {
		if (authTypes.size() <= 0) {
			return;
		}
		int authCode = app.spUtils.getIntOrDefault("auth_code_gp", -1);
		if (authCode == -1) {
			authCode = authTypes.get(0).code;
		}
		if (authTypes.size() == 1) {
			authCode = authTypes.get(0).code;
			if (authTypes.get(0).code == 0) {
				authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
				authTypeButton.setVisibility(View.GONE);
				authCodeImage.setVisibility(View.VISIBLE);
				authCodeInput.setHint("请输入验证码");
			} else {
				authCodeImage.setVisibility(View.GONE);
				authTypeButton.setVisibility(View.VISIBLE);
				authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				authCodeInput.setHint("请口令验证码");
				authCodeInput.setText("");
				authTypeButton.setText(authTypes.get(0).label);
			}
		} else {
			// If the stored code matches none of the options, the button label is left unchanged,
			// while safeType still takes that code at the end.
			for (int i = 0; i < authTypes.size(); i++) {
				if (authTypes.get(i).code == authCode) {
					authTypeButton.setText(authTypes.get(i).label);
					break;
				}
			}

			if (authCode == 0) {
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
		safeType = authCode;
	}

	/**
	 * Saves branchIndex only when branch selection is on; loadBranchList reads it back through
	 * getBusinessCode as the spinner's starting position.
	 */
	private void saveBusinessCode() {
		if (branchMode != 1) {
			return;
		}
		app.spUtils.putInt("Busines_Code", branchIndex);
	}

	public Gson gson = new Gson();
	/**
	 * Increments COUNTGP before writing, so the record goes into the next slot; for example, a
	 * counter of 3 stores "GP_Account4". The record holds the account, the password and one Shares
	 * entry per code in gpAccountInfo.gdzhList.
	 */
	private void saveAccountRecord() {
		app.COUNTGP += 1;
		Account mAccount = new Account();
		String accountStr = this.account;
		String accountPwd = this.password;
		mAccount.accName = accountStr;
		mAccount.accPwd = accountPwd;
		for (int i = 0; i < app.gpAccountInfo.gdzhList.size(); i++) {
			String scrawlName = app.gpAccountInfo.gdzhList.get(i).gdzh;
			Shares shares = new Shares();
			shares.shaName = scrawlName;
			mAccount.lst.add(shares);
		}
		AccountStore.saveAccount( mAccount,gson,accountStore,"GP_Account"+app.COUNTGP);
	}

	@SuppressLint("SimpleDateFormat")
	private void saveLoginTime() {
		// Stores device-local time as text under login_time_gp.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		DebugLog.logMessage("当前时间：" + date);
		app.spUtils.putString("login_time_gp", date + "");
	}

	@Override
	protected void initParams() {
		Intent it = getIntent();
		fromPage = it.getIntExtra("from_which_page", -1);
		it.getStringExtra("go_sy");

		// Only the value 1 enables the captcha; a missing key gives 0 and hides it.
		authCodeMode = iniFile.getInt("LoginAuthCode", "authcode", 0);
		titleView = findViewById(R.id.tv_title);
		backView = findViewById(R.id.tv_back);
		qs = findViewById(R.id.tv_qs);
		qsicon = findViewById(R.id.iv_qsicon);

		accountInput = findViewById(R.id.et_user);
		passwordInput = findViewById(R.id.et_pwd);
		accountTypeView = findViewById(R.id.tv_type);
		loginButton = findViewById(R.id.btn_login_trade);
		minuteLayout = findViewById(R.id.layout_logingp_on);
		minuteView = findViewById(R.id.tv_logingp_minute);

		branchSpinner = findViewById(R.id.spinner_yyb);
		TextView branchTitleView = findViewById(R.id.tv_yyb);
		branchLayout = findViewById(R.id.rl_yyb_code);
		yybIcon = findViewById(R.id.iv_yyb2);

		userIcon = findViewById(R.id.iv_user);
		authCodeInput = findViewById(R.id.et_authCode);
		authCodeImage = findViewById(R.id.iv_authCode);
		authCodeLayout = findViewById(R.id.rl_login_authcode);
		clearView = findViewById(R.id.tv_clear);
		accountStore = PreferenceHelper.getInstance(this);
		// Restores the slot counter so saveGpAccount scans every slot written in earlier sessions.
		app.COUNTGP = app.spUtils.getInt("GPACCOUNTVELUE");

		authTypeButton = findViewById(R.id.bt_check);

		// The watcher shows the clear button only while the account field holds text.
		accountInput.addTextChangedListener(accountWatcher);

	}

	@Override
	protected void initView() {

	}

	@Override
	protected void initOther() {
		backView.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		minuteLayout.setOnClickListener(this);
		branchLayout.setOnClickListener(this);
		yybIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		userIcon.setOnClickListener(this);
		authCodeImage.setOnClickListener(this);
		findViewById(R.id.iv_accType).setOnClickListener(this);
		authTypeButton.setOnClickListener(this);
		clearView.setOnClickListener(this);
	}

	private TextView qs;
	private ImageView qsicon;
	private TextView clearView;

	/**
	 * The broker is chosen on this screen only when the ini qsdm is 0. A broker saved earlier
	 * under a non-zero brokers_code is restored and applied; otherwise the label asks the user to
	 * pick one. The account row opens the broker picker unless a broker is set and a trade login
	 * is active.
	 */
	public void initBrokers() {
		if (iniFile.getInt("login", "qsdm", -1) == 0) {
			//判断是否初始化
			if (app.spUtils.getInt("brokers_code") != 0) {
			app.mBrokersInfo = new BrokersInfo();
			app.mBrokersInfo.qsdm = app.spUtils.getInt("brokers_code");
			app.mBrokersInfo.qsName = app.spUtils.getString("brokers_name");
			applyBroker(app.mBrokersInfo);
			} else {
				qs.setText("请选择券商");
			}
			findViewById(R.id.iv_accType).setOnClickListener(this);
			if(app.mBrokersInfo==null||!app.isTradeLogin){
				findViewById(R.id.rl_account).setOnClickListener(brokerClickListener);
			}
		}
	}

	/**
	 * Starts the broker list without waiting for a result; the choice comes back as a BrokersEvent
	 * to onEvent.
	 */
	private View.OnClickListener brokerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.rl_account) {
				Intent intent = new Intent(appContext, QLSelectBrokersActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Loads the broker and login config first, so the auth and branch views are ready before the
	 * account is shown. The account comes from the intent extra; without it, fromPage 3 gets a
	 * blank field and other callers get the last saved account_gp.
	 */
	@Override
	protected void initListener() {
		initBrokers();
		loadLoginConfig();

		titleView.setText(R.string.ql_gp_trade_login);

        String account = getIntent().getStringExtra("account_gp_zjzh");
        if (TextUtils.isEmpty(account)) {
			if (fromPage == 3) {
				account = "";
			} else {
				account = app.spUtils.getString("account_gp");
			}
		}
		account_gp_zjzh = account;
		// Only the masked form is displayed, while account_gp_zjzh keeps the full value for
		// onClick.
		accountInput.setText(StringUtils.maskMiddle(account));
		accountInput.setSelection(accountInput.getText().toString().trim().length());

		if (authCodeMode == 1) {
			authCodeLayout.setVisibility(View.VISIBLE);
			refreshAuthCode();
		} else {
			authCodeLayout.setVisibility(View.GONE);
		}

		// A minute value saved by the popup wins over the app default.
		String time = app.spUtils.getString("ProgressTimeGP_progress");
		if(!TextUtils.isEmpty(time)){
			minuteView.setText(time + "分钟");
			app.ProgressTimeGP = time;
		}else{
			minuteView.setText(app.ProgressTimeGP + "分钟");
		}
        // Narrows the saved trade addresses to the user-selected one when it matches; see
        // filterAddresses.
        addressList = filterAddresses(app.spUtils.getList("addr_trade_gp"), app.spUtils.getString("select_addr_trade_gp"));
	}

	/**
	 * One entry parsed from a "|"-separated config list: a display label and an integer code.
	 */
	private class AuthOption {
		public int code;
		public String label = "";
	};

	/**
	 * 安全方式
	 */
	private int safeType;
	/**
	 * Code of the selected account type, sent as the request type. The code 7 is labelled as
	 * customer number, and every other code as fund account.
	 */
	private int accountType;
	/**
	 * Token text or new command password captured before a reply; onMessage copies it into
	 * mBasicInfo.CommandPassWord.
	 */
	private String commandPwd;
	private IniFile tradeCfg = null;
	/**
	 * Both maps are keyed by position 0 to n-1, so get(i) behaves like a list index in the loops
	 * over them.
	 */
	private SparseArray<AuthOption> accountTypes = new SparseArray<>();
	private SparseArray<AuthOption> authTypes = new SparseArray<>();
	/**
	 * Only this safeType sends the typed token as safePwd; every other type sends an empty one.
	 */
	private static final int SAFE_CTCC_PASSWORD = 4;
	private static final int SAFE_MODIFY_PWD=25;  //修改口令
	/**
	 * Reads the account-type list and the auth-method list from the login section. Each
	 * "|"-separated entry gives a label from token 1 and a code, taken from index 2 for account
	 * types and index 3 for auth methods. It then restores the stored account type or falls back
	 * to the first, and refreshes the auth and branch views. applyBroker calls it again after
	 * reloading the config.
	 */
	private void loadLoginConfig() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }

		String account_info = tradeCfg.getValue("login", "账号类型", "");
        String auth_info = tradeCfg.getValue("login", "安全方式", "");
        app.fileVersion = tradeCfg.getValue("base", "ver", "");

        String[] auths = account_info.split("\\|");
        accountTypes.clear();
        if (auths.length > 0) {
            for (int i = 0; i < auths.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(auths[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(auths[i], 2, ',');
                StringUtils.parseIntAtIndex(auths[i], 3, ',');
                accountTypes.put(i, option);
            }
        }

        int code = app.spUtils.getIntOrDefault("account_type_gp", -1);
        if (code == -1) {
            // Splitting an empty string still yields one element, so accountTypes always holds at
            // least position 0 here.
            code = accountTypes.get(0).code;
        }
		if (code ==7){
			accountTypeView.setText("账户类型(客户号)");
		}else{
			accountTypeView.setText("账户类型(资金账号)");
		}
        accountType = code;

        String[] oauths = auth_info.split("\\|");
        authTypes.clear();
        if (auths.length > 0) {
            for (int i = 0; i < oauths.length; i++) {
                AuthOption option = new AuthOption();
                option.label = StringUtils.extractToken(oauths[i], 1, ',');
                option.code = StringUtils.parseIntAtIndex(oauths[i], 3, ',');
                StringUtils.parseIntAtIndex(oauths[i], 2, ',');
                authTypes.put(i, option);
            }
        }
        updateAuthCodeView();
        loadBranchList();
    }

	/**
	 * Returns the stored Busines_Code, which saveBusinessCode writes as the selected branch
	 * position.
	 */
	private int getBusinessCode() {
        return !TextUtils.isEmpty("" + app.spUtils.getInt("Busines_Code")) ? app.spUtils.getInt("Busines_Code") : 0;
    }

	/**
	 * A loginType of "1" in the account info routes through the command-password change dialog
	 * first; any other value starts the session at once.
	 */
	private void proceedLogin() {
		if ("1".equals(app.gpAccountInfo.mBasicInfo.loginType)) {
			showChangePwdDialog();
		} else {
			app.isGpLogin = true;
			startTradeSession();
		}
    }

    private BranchAdapter branchAdapter = null;
    /**
     * When "是否需要设置营业部" is "yes", it reads DepAccount entries dep1 to depN from the trade_zhongtai
     * section. Each non-empty value contributes token 1 and the integer at index 3 as
     * "name,number", and empty values leave a null slot. The spinner then starts at the saved
     * branch position.
     */
    private void loadBranchList() {
        if (tradeCfg == null) {
            tradeCfg = app.getTradeCfg();
        }
        String branch = tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(branch, "yes")) {
            branchMode = 1;
        } else {
            branchMode = -1;
        }
        if (branchMode == 1) {
            branchLayout.setVisibility(View.VISIBLE);
            zhongtaiIni = app.getTradZtMIniFile();
            int wDepCount = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);
            branchNames = new String[wDepCount];

            for (int i = 0; i < wDepCount; ++i) {
                String strKey = "dep" + (i + 1);
                String strZT = zhongtaiIni.getValue("trade_zhongtai", strKey, "");
                // A key with no value keeps its slot null; getView renders it as empty text.
                if (strZT.length() > 0) {
                    String item = StringUtils.extractToken(strZT, 1, ',');
                    int no = StringUtils.parseIntAtIndex(strZT, 3, ',');
                    branchNames[i] = item + "," + no;
                }
            }

            branchAdapter = new BranchAdapter();
            branchSpinner.setAdapter(branchAdapter);
            branchSpinner.setSelection(getBusinessCode());
        } else {
            branchLayout.setVisibility(View.GONE);
        }
    }

	/**
	 * Preselects the option whose code equals safeType, or the first if none does. A pick persists
	 * the code as auth_code_gp and updates safeType. Code 0 shows a new captcha image, and any
	 * other code hides the image and clears the field for a hidden token.
	 */
	private void showAuthTypeDialog(final SparseArray<AuthOption> codes) {
		int old = 0;
		String[] items = new String[codes.size()];
		for (int i = 0; i < codes.size(); i++) {
			if (codes.get(i).code == safeType) {
				old = i;
			}
			items[i] = codes.get(i).label;
		}
		MultiFunctionDialog dialog=new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, old,new MultiFunctionDialog.ItemSelectListener(){

			@Override
			public void onItemSelected(String text, int index) {
				app.spUtils.putInt("auth_code_gp", codes.get(index).code);
				safeType = codes.get(index).code;
				if (codes.get(index).code == 0) {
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
				authTypeButton.setText(text);
			}
		});
		dialog.show();
    }

	/**
	 * Preselects the current accountType. A pick persists it as account_type_gp, updates
	 * accountType and relabels the field, with code 7 shown as customer number.
	 */
	private void showAccountTypeDialog(final SparseArray<AuthOption> codes) {
		int old = 0;
		String[] items = new String[codes.size()];
		for (int i = 0; i < codes.size(); i++) {
			if (codes.get(i).code == accountType) {
				old = i;
			}
			items[i] = codes.get(i).label;
		}
		MultiFunctionDialog dialog=new MultiFunctionDialog(this);
		dialog.showListWithSelection(items, old,new MultiFunctionDialog.ItemSelectListener(){

			@Override
			public void onItemSelected(String text, int index) {
				app.spUtils.putInt("account_type_gp", codes.get(index).code);
				accountType = codes.get(index).code;
				if (codes.get(index).code ==7){
					accountTypeView.setText("账户类型(客户号)");
				}else{
					accountTypeView.setText("账户类型(资金账号)");
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
			if(iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(app.spUtils.getString("phone"))){
				Intent iAuth = new Intent(this, AuthCodeActivity.class);
				iAuth.putExtra("from_which_page", 10);
				startActivityForResult(iAuth, 1);
			}
			setContentView(R.layout.ql_activity_login_gp);
			mobileApp = QlMobileApp.getInstance();
	}

	private String account_gp_zjzh;
	private List<String> addressList;
	/**
	 * Only afterTextChanged does anything: the clear button is visible exactly when the account
	 * field is non-empty.
	 */
	TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
								  int arg3) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1,
									  int arg2, int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
			if(arg0.length()>0){
				clearView.setVisibility(View.VISIBLE);
			}else{
				clearView.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Hands sendLoginRequest to CallbackUtil.execute; the device IP is read inside the callback,
	 * not by the caller.
	 */
	public void loginAsync(final String usr, final String pwd, final int accountType) {
		CallbackUtil.execute(new CallbackUtil.Callback() {
			@Override
			public void run() {
				sendLoginRequest(usr, pwd, accountType, DeviceInfoUtil.getIpAddress());
			}
		});
	}

	private void sendLoginRequest(String acc, String pwd, int account_type, String ip) {
		// Routes replies to this screen's handler so they reach onMessage. The device identifiers
		// were filled in onClick or onRequestPermissionsResult, and code_yyb was set by the branch
		// spinner.
		app.mTradegpNet.setHandler(handler);
		TradeLoginBean req = new TradeLoginBean();
		req.type = account_type;
		req.att = 0;
		req.market = 0;
		req.account = acc;
		req.tradePwd = pwd;
		req.phone = app.spUtils.getString("phone");
		req.ip = ip;
		req.mac = DeviceInfoUtil.getMacAddress2(this);
		req.imei = app.IMEI;
		req.imsi = app.IMSI;
		req.iccid = app.ICCID;
		req.lineNumber = app.LINENUMBER;
		req.version = "V5.4.0.63(20210309)";
		req.code_yyb = app.yybCode;
		req.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;

		if (safeType == SAFE_CTCC_PASSWORD) {
			req.safeType = safeType;
			req.safePwd = authCodeInput.getText().toString().trim();
		} else {
			req.safeType = safeType;
			req.safePwd = "";
		}
		req.fileVersion = app.fileVersion;
		app.mTradegpNet.login(req);
		// The whole request, tradePwd included, is also stored as JSON under gplogin_info.
		app.spUtils.putString("gplogin_info", new Gson().toJson(req));
	}

	/**
	 * Clears addressSelecting so error dialogs may show again, then builds the trade connection
	 * for the given addresses. If no connection object results, it toasts, hides the loading view
	 * and stops. Connection replies arrive in onMessage.
	 */
	private void connectTrade(List<String> addressList) {
		addressSelecting = false;
		showLoading("登录中，请稍侯...");
		app.initGpTradeNet(addressList);
        if (app.mTradegpNet == null) {
            Toast.makeText(this, "无股票交易连接地址", Toast.LENGTH_SHORT).show();
            dismissLoading();
            return;
        }

		app.mTradegpNet.setHandler(handler);
		DebugLog.logInfo(TAG,"是否断开连接："+app.mTradegpNet.checkWorker());
		// When checkWorker is false connectWithVersion is used; otherwise connectTrade is called
		// with a fixed string.
		if (!app.mTradegpNet.checkWorker()) {
			app.mTradegpNet.connectWithVersion();
		} else {
			app.mTradegpNet.connectTrade("20090514.01");
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			// For what 100, arg1 0 sends the login with the current password and captures the
			// token field into commandPwd, and arg1 1 continues a completed login.
			case 100:
				// The password is re-read here, so edits made after the button press are the ones
				// sent.
				if (msg.arg1 == 0) {
					password = passwordInput.getText().toString().trim();
					commandPwd = authCodeInput.getText().toString().trim();
					loginAsync(account, password, accountType);
				} else if (msg.arg1 == 1) {
					dismissLoading();
					app.gpAccountInfo.mBasicInfo.safeType = safeType;
					app.gpAccountInfo.mBasicInfo.accountType = accountType;

                    app.gpAccountInfo.mBasicInfo.PassWord= password;
                    app.gpAccountInfo.mBasicInfo.CommandPassWord=commandPwd;

					if (mobileApp.gpSdxEnable) {
						String hint = mobileApp.gpAccountInfo.mBasicInfo.AccountHint;

						if (!TextUtils.isEmpty(hint)) {
							Bundle args = new Bundle();
							args.putString("dialog_content", hint);
							args.putString("dialog_button", getString(R.string.ql_ok));
							final SdxDialogFragment dialog = SdxDialogFragment.newInstance(args);
							dialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
								@Override
								public void onButtonClick(SdxDialogFragment.DialogButton btn) {
									dialog.dismiss();
									showRiskInfo();
								}
							});
							dialog.show(getSupportFragmentManager(), "accounthint");
						} else {
							showRiskInfo();
						}
					} else {
						proceedLogin();
					}
				}else if (msg.arg1 ==SAFE_MODIFY_PWD ){
					showToastMessage("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
					app.gpAccountInfo.mBasicInfo.CommandPassWord= commandPwd;
					app.isGpLogin=true;
					startTradeSession();
					saveLoginTime();
					saveBusinessCode();
					finish();
				}
				break;
			case 102:
				// For what 102 the string in msg.obj is an error text. A non-String object skips
				// straight to the captcha refresh.
				if (msg.obj instanceof String &&!isSubHandError) {
					String info = (String) msg.obj;

					// When the ini qsdm is 34 and the text contains the machine-binding message,
					// the login is retried once with safeType 1. After that safeType is already 1,
					// so this branch cannot repeat.
					if(iniFile.getInt("login", "qsdm", 0) == 34 && info.contains("您的账户已做过机器绑定") && safeType != 1) {
						DebugLog.logMessage("您的账户已做过机器绑定");
						safeType = 1;
						loginAsync(account, password, accountType);
						return;
					}
					dismissLoading();
					if(info.contains("连接交易服务器失败"))
					{
						showErrorDialog("连接交易服务器失败!");
						return;
					} else {
						// These early returns leave onMessage before refreshAuthCode, so the
						// current captcha is kept.
						if (msg.arg1==4){
							return;
						}
						// A toast is skipped while an error dialog is showing, so the two don't
						// stack.
						if (errorDialog == null || !errorDialog.isShowing()) {
							showToast((String) msg.obj);
						}
					}
				}
				refreshAuthCode();

				break;
			case 107:
				dismissLoading();
				// For what 107, arg1 1 shows the connection-failure dialog and any other value
				// toasts a String obj; a new captcha is drawn either way.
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
			case 205:
				dismissLoading();
				// For what 205, the failure dialog with its server picker is offered only when the
				// network is up; otherwise a network toast is shown.
				if (DeviceInfoUtil.isNetworkAvailable(activity)) {
					showErrorDialog("连接交易服务器失败!");
				} else {
					Toast.makeText(this, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
				}
				refreshAuthCode();
				break;
			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		switch (requestCode) {
			case 122:
				// Code 122 matches the request made in onClick. The connection goes ahead either
				// way: a grant reads the real identifiers, and a denial sends fixed placeholders
				// and empty ICCID and line number.
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					//用户同意权限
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
			default:
				break;
		}
	}

    private DialogUtils errorDialog;
    /**
     * True while the server picker is open; showErrorDialog does nothing then, so a failure reply
     * doesn't cover the picker.
     */
    private boolean addressSelecting;
    /**
     * Replaces any error dialog still showing, so errorDialog refers to at most one dialog. OK
     * opens the server picker to retry another address, and Cancel only closes. Exceptions while
     * showing are only logged.
     */
    private void showErrorDialog(String errorMessage) {
		if (addressSelecting) {
			return;
		}
		try {
			if (errorDialog != null && errorDialog.isShowing()){
				errorDialog.cancel();
				errorDialog.dismiss();// 关闭提示框
				errorDialog=null;
			}
			errorDialog = new DialogUtils(GuangZhouLoginForGPActivity.this, "提示", errorMessage,null,true);
			errorDialog.setonClick(new IClickCallBack() {
				@Override
				public void onClickOk() {
					showAddressDialog();
					errorDialog.dismiss();
				}
				@Override
				public void onClickCancel() {
					errorDialog.dismiss();
				}
			});
			errorDialog.show();// 显示提示框

		}catch (Exception e) {
			DebugLog.logMessage(TAG+"--->DialogShow:"+e.toString());
		}
    }

	/**
	 * Lists the saved trade addresses by their token 2 after '|', marks the one equal to the
	 * current gpAddress and preselects it, or index 0 when none matches. Picking reconnects to
	 * that single address only. Nothing is shown when no addresses are saved.
	 */
	private void showAddressDialog() {
        final List<String> addrs = app.spUtils.getList("addr_trade_gp");
        String address = app.mConnectAddress.gpAddress;
        if (addrs == null || addrs.size() < 1) {
            return;
        }
        ArrayList<String> items = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < addrs.size(); i++) {
            String item = StringUtils.extractToken(addrs.get(i), 2, '|');
            if (TextUtils.equals(addrs.get(i), address)) {
                item += " (当前连接服务器)";
                index = i;
            }
            items.add(item);
        }
        // Set before showing and cleared on a pick or on dismiss, so error replies during
        // reconnection are held back only while the picker is open.
        addressSelecting = true;
            SingleChoiceDialog dialog = new SingleChoiceDialog(this);
            dialog.setDialogTitle("选择交易服务器");
            dialog.setData(items, index, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String result, int which) {

                    List<String> result2 = new ArrayList<>();
                    result2.add(addrs.get(which));
                    DebugLog.logInfo("address==选择==>" + result2.get(0));
                    connectTrade(result2);
                    addressSelecting = false;

                }
            });
            dialog.setOnDismissListener(d -> addressSelecting = false);
            dialog.show();

    }

	/**
	 * Opens the command-password form; confirming runs modfiyPwd with the form's own view.
	 */
	private void showChangePwdDialog() {
		final   View dialogView = getLayoutInflater().inflate(
				R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog=new MultiFunctionDialog(this);
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(dialogView, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                modfiyPwd(dialogView);
            }
        });
        dialog.show();
    }



/**
 * Requires the old, new and confirm fields to be non-empty, and the new value to equal the
 * confirmation; the first failure toasts and stops.
 */
public void modfiyPwd(View dialogView) {
		EditText et_pwd = dialogView.findViewById(R.id.et_pwd);
		EditText et_newPwd = dialogView.findViewById(R.id.et_newPwd);
		EditText et_confirmPwd = dialogView.findViewById(R.id.et_confirmPwd);

		String pwd = et_pwd.getText().toString().trim();
		if (TextUtils.isEmpty(pwd)) {
			showToastMessage("请输入原密码");
			return;

		}
		String str_newPwd = et_newPwd.getText().toString().trim();
		if (TextUtils.isEmpty(str_newPwd)) {
			showToastMessage("请输入新密码");
			return;
		}
		String str_confirmPwd = et_confirmPwd.getText().toString().trim();
		if (TextUtils.isEmpty(str_confirmPwd)) {
			showToastMessage("请输入确认密码");
			return;
		}
		if (!TextUtils.equals(str_newPwd, str_confirmPwd)) {
			showToastMessage("新密码与确认密码不一致,请重新输入");
			return;
		}
		// Kept before sending so the SAFE_MODIFY_PWD reply in onMessage can store the new value.
		commandPwd = str_newPwd;
		requestModifyPwd(pwd, str_newPwd, 4);
    }

	/**
	 *
	 * @param oldPwd 原密码
	 * @param pwd 新密码
	 */
	private void requestModifyPwd(String oldPwd, String pwd,int type) {
        // Besides the old and new values, the request carries the fund account and the login
        // password saved in account info by onMessage. The reply reaches onMessage.
        app.mTradegpNet.setHandler(handler);
        ModfiyPwdBean req = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = app.gpAccountInfo.mBasicInfo;
        req.zjzh = mBasicInfo.ZJZH;
        req.tradePwd = mBasicInfo.PassWord;
        req.pwd = oldPwd;
        req.newPwd = pwd;
        req.pwdType = type;

        app.mTradegpNet.changePassword(req);
    }

    /**
     * Runs on the main thread. A null broker is ignored; otherwise the broker is applied and
     * saved, so initBrokers can restore it on the next start.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        BrokersInfo info = event.getBrokers();
        if (info == null) {
            return;
        }

        applyBroker(info);
        app.spUtils.putInt("brokers_code", info.qsdm);
        app.spUtils.putString("brokers_name", info.qsName);
    }

    /**
     * Shows the broker's name and its "appicon_" plus qsdm icon, falling back to login_icon when
     * no resource has that name. It then collects trade addresses from the saved addr_list and
     * from the bundled brokers.cfg, keeping items that contain the broker name and not "期权". The
     * result is saved as addr_trade_gp, narrowed with filterAddresses, and the trade and login
     * config are reloaded.
     */
    private void applyBroker(BrokersInfo info) {
        qs.setText(info.qsName);
        app.mBrokersInfo = info;

		String imgName = "appicon_" + info.qsdm;
		int imgId = getResources().getIdentifier(
				imgName, "mipmap", appContext.getPackageName());
		DebugLog.logInfo(TAG,"imgId:"+imgId);
		if (imgId == 0) {
			imgId = R.mipmap.login_icon;
		}
		qsicon.setImageResource(imgId);
		Set<String> sets = new HashSet<>();

		String serverAddrList = app.spUtils.getString("addr_list");

		if (!TextUtils.isEmpty(serverAddrList)) {
			DebugLog.logInfo(TAG,"serverAddrList="+serverAddrList);
			int mcount = countOccurrences(serverAddrList,"|");

			// Scans addr1 to addrN, where N counts the '|' characters in the string; for example,
			// two '|' gives addr1 and addr2. The scan stops at the first missing key.
			for (int i = 1; i <= mcount; i++) {
				String item = StringUtils.extractField(serverAddrList,
						"addr" + i, '=', ',');
				if(TextUtils.isEmpty(item)) break;
				if(item.contains(info.qsName)&&!item.contains("期权")){
					DebugLog.logInfo(TAG,"serveraddr:"+item);
					sets.add(item);
				}
			}
		}

		IniFile cfg = new IniFile();
		String brokers = cfg.readAsset(appContext, "brokers.cfg");
		cfg.parse(brokers);
		String addrList = cfg.getValue("addr_list","add","");
		DebugLog.logInfo(TAG,"addrList="+addrList);
		int count = countOccurrences(addrList,"|");

		for (int i = 1; i <= count; i++) {
			String item = StringUtils.extractField(addrList,
					"addr" + i, '=', ',');
			if(TextUtils.isEmpty(item)) break;
			if(item.contains(info.qsName)&&!item.contains("期权")){
				DebugLog.logInfo(TAG,"localaddr:"+item);
				sets.add(item);
			}
		}

		List<String> web =  new ArrayList<>();
		// The HashSet drops duplicates from the two sources, but its iteration order is
		// unspecified, so the stored list does not follow config order.
		web.addAll(sets);
		for(String addreee : web){
			DebugLog.logInfo(TAG,"Final addr--->"+addreee+"");
		}
		app.spUtils.putList(web, "addr_trade_gp");
		addressList = filterAddresses(web, app.spUtils.getString("select_addr_trade_gp"));

		DebugLog.logInfo(TAG,"读取配置文件:trade_server"+info.qsdm+".ini");
		app.resetConfigurationFile();
		tradeCfg=app.getTradeCfg();
		loadLoginConfig();
	}


    // Keeps only the first address containing the selected one; falls back to the whole list.
    private List<String> filterAddresses(List<String> address, String selected) {
		List<String> addrs = new ArrayList<>();

		// Example: for the list ["A|x","B|y"] and selection "B", the result is ["B|y"]. With no
		// match or an empty selection, the input list object itself is returned, not a copy.
		if (!TextUtils.isEmpty(selected)) {
			for (String item : address) {
				if (item.contains(selected)) {
					addrs.add(item);
					break;
				}
			}
		}

		if(addrs.size() == 0){
            return address;
        }

		return addrs;
	}
	/**
	 * The -2 start value makes the first search begin at index 0, and each later search starts one
	 * past the previous hit. Example: "a|b|c" with "|" gives 2, and an empty text gives 0.
	 */
	private int countOccurrences(String text, String key) {
		int occurrences = 0;
		int temp = -2;
		while(temp!=-1){
			if(temp==-2){
				temp = -1;
			}
			temp = text.indexOf(key, temp+1);
			if(temp != -1){
				occurrences++;
			}
		}
		return occurrences;
	}
}
