/*
 * Drives the stock-trading login screen, from input checks through connection, login, optional
 * dialogs and saving the session. getLayoutId sets qlApp and iniFile, which findViews then reads,
 * and initAdapter fills the views from the broker, trade config and saved preferences. A login
 * click checks the fields, gathers device identifiers and calls connectTrade. Replies arrive as
 * handler messages in handleResultMessage: a connect reply sends the login packet, and a login
 * reply may pass through hint, risk and change-password dialogs. It ends in onLoginSuccess, which
 * saves the account and closes the activity. State is shared through fields on qlApp, so other
 * screens see what this fragment writes.
 */
package com.sellalia.ui.guangzhou.login;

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
import com.sellalia.common.view.SdxDialogFragment;
import com.sellalia.common.view.SingleChoiceDialog;
import com.sellalia.login.LoginEvent;
import com.sellalia.login.LoginRouterFragment;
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
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GpLoginFragment extends BaseFragment implements View.OnClickListener {
    private ImageView userIcon;
    private EditText authCodeInput;
    private ImageView authCodeIcon;
    private RelativeLayout authCodeLayout;
    /**
     * Last captcha text produced by refreshCaptcha; checkAuthCode compares the typed code against
     * it exactly, and each refresh replaces it.
     */
    private String authCodeValue;// 验证码

    private Button authTypeButton;
    private TextView titleText;
    private TextView backText;
    private EditText accountInput;//登录输入的账户
    private EditText passwordInput;//登录输入的密码
    private TextView accountTypeText;
    private Button loginButton;
    private LinearLayout loginLayout;
    private TextView minuteText;
    private TextView brokerNameText;
    private ImageView brokerIcon;
    private RelativeLayout yybLayout;//营业部
    private Spinner yybSpinner;
    private ImageView yybIcon;
    private TextView clearButton;//清除
    public PreferenceHelper localStore;//保存数据类
    private static final String TAG = LoginRouterFragment.class.getSimpleName();
    public Gson gson = new Gson();
    /**
     * Static, so it is shared by every instance; each entry is "name,code" and is built by
     * setupYybSpinner. It stays null until a branch list is needed, and a slot stays null when its
     * dep key is empty.
     */
    private static String[] depNames = null;//营业部名称
    private YybAdapter yybAdapter = null;//营业部适配器
    /**
     * Set to 1 by setupYybSpinner only when the trade config says "yes"; saveBusinessCode persists
     * the spinner index only in that case.
     */
    private int needBranch = -1;//1表示需要设置营业部
    private String selectedYyb = "";
    /**
     * Written by YybAdapter.getView while it draws the selected row; stays -1 if no row has been
     * drawn as selected.
     */
    private int yybIndex = -1;
    private QlMobileApp qlApp;
    /**
     * Read from LoginAuthCode/authcode in findViews; only the value 1 shows the captcha row and
     * makes checkAuthCode enforce it.
     */
    private int authCodeEnabled = -1;//验证码开关，默认-1
    private CaptchaGenerator captchaMaker = new CaptchaGenerator();//验证码
    private IniFile tradeCfg = null;
    /**
     * Keyed 0..n-1 by each entry's position in the config string, so a dialog row index can be
     * used directly as the key.
     */
    private SparseArray<LoginOption> accountTypes = new SparseArray<>();
    /**
     * 0 means graphic captcha and is the only mode that checkAuthCode validates locally. 4 sends
     * the typed code as safePwd. The 102 handler may force it to 1 for a retry.
     */
    private int safeType; // 安全方式，0表示图形验证码
    private SparseArray<LoginOption> authTypes = new SparseArray<>();
    /**
     * Address list handed to connectTrade. filterAddresses narrows it to the saved server choice
     * when that choice is found, otherwise it holds every saved address.
     */
    private List<String> addressList;
    private int accountType;  //账户类型，7为客户号
    LoginProgressPopup popupWindow;
    /**
     * The input field shows a masked account, so the real value is kept here and passed as the
     * fallback when the login click reads the field.
     */
    private String capitalAccount; // 单独保存资金账号

    /**
     * Shows the clear button only while the account field holds text; tv_clear then empties the
     * field, which hides the button again.
     */
    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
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

    /**
     * Attached to the broker row only by initBrokers; the broker picked in QLSelectBrokersActivity
     * comes back through the BrokersEvent subscriber.
     */
    private View.OnClickListener brokerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rl_account) {
                startActivity(new Intent(context, QLSelectBrokersActivity.class));
            }
        }
    };

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this sets qlApp and iniFile, which findViews reads, so it
        // has to run first. When the SMS switch is on and no phone is stored, it opens
        // AuthCodeActivity with request code 1; a cancelled result there closes the login activity
        // in onActivityResult.
        qlApp = app;
        iniFile = this.qlApp.getMIniFile();
        if (iniFile.getInt("SmsSwitch", "switch", 0) == 1 && TextUtils.isEmpty(qlApp.spUtils.getString2("phone"))) {
            Intent intent = new Intent(getActivity(), AuthCodeActivity.class);
            intent.putExtra("from_which_page", 10);
            startActivityForResult(intent, 1);
        }
        return R.layout.ql_activity_login_gp;
    }

    @Override
    public void initAdapter() {
        // initBrokers can call applyBroker, which itself rebuilds the login options, so the
        // options may be parsed twice; initLoginOptions clears both arrays before filling, so
        // nothing is duplicated.
        initBrokers();
        initLoginOptions();
        titleText.setText(R.string.ql_gp_trade_login);
        // The saved account is shown masked while the real value goes to capitalAccount; the
        // cursor is placed at the end of the masked text.
        String account_gp = this.app.spUtils.getString2("account_gp");
        if (!TextUtils.isEmpty(account_gp)) {
            capitalAccount = account_gp;
            accountInput.setText(StringUtils.maskMiddle(account_gp));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }

        //验证码登录，需要展示验证码
        if (authCodeEnabled == 1) {
            authCodeLayout.setVisibility(View.VISIBLE);
            refreshCaptcha();
        } else {
            authCodeLayout.setVisibility(View.GONE);
        }
        // A saved session length overrides the app default and is copied back into
        // qlApp.ProgressTimeGP so both agree; without a saved value the default is only displayed.
        String minute = qlApp.spUtils.getString2("ProgressTimeGP_progress");
        if (!TextUtils.isEmpty(minute)) {
            minuteText.setText(minute + "分钟");
            qlApp.ProgressTimeGP = minute;
        } else {
            minuteText.setText(qlApp.ProgressTimeGP + "分钟");
        }
        // Starts from the saved server list for stock trading and narrows it to the saved server
        // selection, if any.
        this.addressList = this.addressList = filterAddresses(this.qlApp.spUtils.getStringList("addr_trade_gp"), this.qlApp.spUtils.getString2("select_addr_trade_gp"));
    }

    @Override
    public void findViews() {
        rootView.findViewById(R.id.rl_title).setVisibility(View.GONE);
        // Read here rather than in initAdapter because initAdapter branches on it; it uses
        // iniFile, which getLayoutId has already set.
        authCodeEnabled = iniFile.getInt("LoginAuthCode", "authcode", 0);
        titleText = rootView.findViewById(R.id.tv_title);
        backText = rootView.findViewById(R.id.tv_back);
        brokerNameText = rootView.findViewById(R.id.tv_qs);
        brokerIcon = rootView.findViewById(R.id.iv_qsicon);
        accountInput = rootView.findViewById(R.id.et_user);
        passwordInput = rootView.findViewById(R.id.et_pwd);
        accountTypeText = rootView.findViewById(R.id.tv_type);
        loginButton = rootView.findViewById(R.id.btn_login_trade);
        loginLayout = rootView.findViewById(R.id.layout_logingp_on);
        minuteText = rootView.findViewById(R.id.tv_logingp_minute);
        yybSpinner = rootView.findViewById(R.id.spinner_yyb);
        TextView yybText = rootView.findViewById(R.id.tv_yyb);
        yybLayout = rootView.findViewById(R.id.rl_yyb_code);
        yybIcon = rootView.findViewById(R.id.iv_yyb2);
        userIcon = rootView.findViewById(R.id.iv_user);
        authCodeInput = rootView.findViewById(R.id.et_authCode);//验证码输入
        authCodeIcon = rootView.findViewById(R.id.iv_authCode);
        authCodeLayout = rootView.findViewById(R.id.rl_login_authcode);
        clearButton = rootView.findViewById(R.id.tv_clear);
        localStore = PreferenceHelper.getInstance(getActivity());
        // Restores the slot counter for saved accounts; saveAccountRecord scans slots up to it and
        // saveAccountToStore writes the next one.
        this.qlApp.COUNTGP = this.qlApp.spUtils.getInt("GPACCOUNTVELUE");
        authTypeButton = rootView.findViewById(R.id.bt_check);
        accountInput.addTextChangedListener(accountWatcher);
        bindClicks();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.btn_login_trade) {
            // The checks run in a fixed order: network, empty account, empty password, captcha.
            // The first failure shows its message and stops the login.
            String str_user = accountInput.getText().toString().trim();
            this.password = passwordInput.getText().toString().trim();
            //检查网络是否可用
            if (!DeviceInfoUtil.isNetworkAvailable(context)) {
                showMessageDialog("请检查网络是否连接!");
                return;
            }

            if (TextUtils.isEmpty(str_user)) {
                showToast("输入账户不能为空！");
                return;
            }
            // The field may still hold the masked text set by initAdapter or onActivityResult;
            // capitalAccount, the unmasked value, is given to the helper as the fallback before it
            // becomes this.account.
            str_user = StringUtils.fallbackIfMasked(str_user, capitalAccount);
            this.account = str_user;

            if (TextUtils.isEmpty(this.password)) {
                showToast("输入密码不能为空！");
                return;
            }
            // A wrong captcha returns before any connection, and checkAuthCode has already shown a
            // message and drawn a new code.
            boolean isptrue = checkAuthCode();
            if (isptrue == false) {//如果验证码错误，则直接返回，不再执行Login操作
                return;
            }

            // 检查是否获得了IMEI权限，分别处理
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission Denied");
                // 122为申请权限回调的标识码
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 122);
            } else {
                DebugLog.logInfo(TAG, "READ_PHONE_STATE Permission 已授权");
                this.qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                this.qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                this.qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                this.qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(this.addressList);
            }
        } else if (i == R.id.layout_logingp_on) {
            // The chosen minute count is shown, saved encrypted under ProgressTimeGP_progress for
            // the next launch, and copied to qlApp for the current session.
            popupWindow = new LoginProgressPopup(getActivity(), 1);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);// 设置动画效果
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            } else {
                popupWindow.showAtLocation(loginLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 10);
                popupWindow.isShowing();
                popupWindow.setListener(new LoginProgressPopup.OnLoginListener() {
                    @Override
                    public void onLogin(String number) {
                        minuteText.setText(number + "分钟");
                        qlApp.spUtils.putEncryptedString("ProgressTimeGP_progress", number);
                        qlApp.ProgressTimeGP = number;

                    }
                });
            }
        } else if (i == R.id.iv_yyb2) {
            // Clicking the branch icon opens the spinner drop-down, as if the spinner itself had
            // been tapped.
            yybSpinner.performClick();
        } else if (i == R.id.iv_user) {//登录到用户管理界面
            // Request code 1; AccountManageActivity returns the chosen account with result code
            // 577, which onActivityResult puts back into the field in masked form.
            Intent intent = new Intent(getActivity(), AccountManageActivity.class);
            intent.putExtra("from_which_page_account", 14);
            startActivityForResult(intent, 1);
        } else if (i == R.id.iv_authCode) {//刷新验证码

            refreshCaptcha();
        } else if (i == R.id.iv_accType) {//选择账号类型
            // With one or no account types there is nothing to choose, so the click is ignored;
            // the same rule applies to auth types below.
            if (this.accountTypes.size() <= 1) {
                return;
            }
            showAccountTypeDialog(this.accountTypes);
        } else if (i == R.id.bt_check) {//切换认证方式
            if (this.authTypes.size() <= 1) {
                return;
            } else {
                showAuthTypeDialog(this.authTypes);
            }

        } else if (i == R.id.tv_clear) {
            accountInput.setText("");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BrokersEvent event) {
        // An event with no broker is ignored. The code and name are saved so that initBrokers can
        // restore this broker on the next start.
        BrokersInfo mBrokersInfo = event.getBrokers();
        if (mBrokersInfo == null) {
            return;
        }
        applyBroker(mBrokersInfo);
        this.qlApp.spUtils.putInt("brokers_code", mBrokersInfo.qsdm);
        this.qlApp.spUtils.putEncryptedString("brokers_name", mBrokersInfo.qsName);
    }


    private String account;//资金账号
    private String password;//登陆密码
    protected IniFile zhongtaiIni;
    private DialogUtils dialog;
    private String commandPassword;
    private boolean addressDialogShown;

    /**
     * Runs after a successful login when the SDX flag is set. With no risk text it goes straight
     * to doLogin. Otherwise button keys "1"/"2" continue the login, and "3"/"4" open QQBIniURL: a
     * web URL in the browser, anything else in RiskCheckActivity. RiskCheckActivity returns with
     * request 101, and RESULT_OK there resumes doLogin. Any other key only closes the dialog,
     * which leaves the login unfinished.
     */
    private void showRiskInfo() {
        final String riskInfo = app.gpAccountInfo.mBasicInfo.RiskInfo;

        if (!TextUtils.isEmpty(riskInfo)) {
            Bundle bundle = new Bundle();
            bundle.putString("dialog_content", riskInfo);
            bundle.putString("dialog_button", app.gpAccountInfo.mBasicInfo.MutualInfo);
            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                @Override
                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                    sdxDialog.dismiss();
                    if ("1".equals(button.key) || "2".equals(button.key)) {
                        doLogin();
                    } else if ("3".equals(button.key) || "4".equals(button.key)) {
                        String url = app.gpAccountInfo.mBasicInfo.QQBIniURL;
                        if (!TextUtils.isEmpty(url)) {
                            // 如果是网址就访问网址，否则打开风险确认页
                            if (url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("https")) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                            } else {
                                // Takes the first character of the second comma field as the
                                // protocol index; for example "a,3x" gives "3".
                                String index = url.split(",")[1].substring(0, 1);
                                DebugLog.logDebug(TAG, "mutualInfoClick: " + index);
                                try {
                                    Intent intent = new Intent(getActivity(), RiskCheckActivity.class);
                                    Bundle extra = new Bundle();
                                    extra.putString("protical_index", index);
                                    extra.putInt("from_where", 2);
                                    intent.putExtras(extra);
                                    startActivityForResult(intent, 101);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            });
            sdxDialog.show(getFragmentManager(), "riskInfo");
        } else {
            doLogin();
        }
    }

    /**
     * Returns true without checking when the mode is not graphic captcha or the captcha switch is
     * off. Otherwise the typed code must be non-empty and equal to authCodeValue, case included. A
     * mismatch draws a new code, so the next try must match the new image.
     */
    private boolean checkAuthCode() {
        String authCode = "";
        if (safeType != 0) {
            return true;//现在暂时只做了验证码输入正确与否，动态口令没有做验证
        }
        authCode = authCodeInput.getText().toString().trim();
        //根据验证码开关进行判断
        if (authCodeEnabled != 1) {
            return true;
        }
        if (authCode.length() < 1) {//未输入验证码
            showMessageDialog("请输入验证码!");
            return false;
        }
        if (!authCodeValue.equals(authCode)) {//验证码输入错误时，
            showMessageDialog("验证码不正确!");
            refreshCaptcha();
            return false;
        }
        return true;
    }

    private void refreshCaptcha() {
        // Each refresh makes a new four-character code and redraws the image from it.
        authCodeValue = captchaMaker.generateCode(4);
        authCodeIcon.setBackgroundDrawable(captchaMaker.createCaptchaImage(authCodeValue));
        captchaMaker.createCaptchaImage(authCodeValue).getBitmap().recycle();

        // Debug builds prefill the answer in captcha mode to speed up testing; release builds
        // always clear the field, so old input never carries over to a new image.
        if (QlMobileApp.getInstance().getIsDebug()) {
            if ((safeType == 0)) {
                authCodeInput.setText(authCodeValue);
            }
        } else {
            authCodeInput.setText("");
        }
    }

    /**
     * Returns the stored branch index that setupYybSpinner uses as the initial spinner selection.
     */
    private int getBusinessCode() {
        if (!TextUtils.isEmpty("" + this.qlApp.spUtils.getInt("Busines_Code"))) {
            return this.qlApp.spUtils.getInt("Busines_Code");
        } else {
            return 0;
        }
    }

    /**
     * A loginType of "1" from the server requires a new command password before the login counts.
     * That path finishes through handler message 100 with arg1 25; any other value completes at
     * once.
     */
    private void doLogin() {
        if ("1".equals(this.qlApp.gpAccountInfo.mBasicInfo.loginType)) {
            showChangePwdDialog();  //更改密码
        } else {
            qlApp.isGpLogin = true;
            onLoginSuccess();
        }
    }

    /**
     * 显示修改口令框
     */
    private void showChangePwdDialog() {
        // The dialog's confirm callback hands the inflated view to modfiyPwd, which reads and
        // checks the three password fields.
        final View view = LayoutInflater.from(context).inflate(R.layout.ql_dialog_command_pwd, null);
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.setDialogTitle("修改口令");
        dialog.showCustomView(view, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                modfiyPwd(view);
            }
        });
        dialog.show();
    }

    /**
     * Parses the login section of the trade config. "账号类型" and "安全方式" are '|'-separated lists with
     * comma-separated fields. Account options take their label from field 1 and their type from
     * field 2; auth options take their label from field 1 and their type from field 3. The
     * base/ver value is stored for the login packet.
     */
    private void initLoginOptions() {
        if (this.tradeCfg == null) {
            this.tradeCfg = this.qlApp.getTradeCfg();
        }
        String accountTypes = this.tradeCfg.getValue("login", "账号类型", "");
        String authTypes = this.tradeCfg.getValue("login", "安全方式", "");
        this.qlApp.fileVersion = this.tradeCfg.getValue("base", "ver", "");

        // Splitting an empty config value still gives one blank entry, because Java's split
        // returns the whole string as one element when there is no separator.
        String[] items = accountTypes.split("\\|");
        this.accountTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.extractToken(items[i], 1, ',');//标签
                option.type = StringUtils.parseIntAtIndex(items[i], 2, ',');//类型
                StringUtils.parseIntAtIndex(items[i], 3, ',');
                this.accountTypes.put(i, option);
            }
        }
        // A saved choice wins. -1 means nothing is saved, and the first configured type is used
        // instead; 7 selects the customer-number label.
        int account_type_gp = this.qlApp.spUtils.getIntWithDefault("account_type_gp", -1);
        if (account_type_gp == -1) {
            account_type_gp = this.accountTypes.get(0).type;
        }
        if (account_type_gp == 7) {
            this.accountTypeText.setText("账户类型(客户号)");
        } else {
            this.accountTypeText.setText("账户类型(资金账号)");
        }

        this.accountType = account_type_gp;

        String[] authItems = authTypes.split("\\|");
        this.authTypes.clear();
        if (items.length > 0) {
            for (int i = 0; i < authItems.length; i++) {
                LoginOption option = new LoginOption();
                option.label = StringUtils.extractToken(authItems[i], 1, ',');
                option.type = StringUtils.parseIntAtIndex(authItems[i], 3, ',');
                StringUtils.parseIntAtIndex(authItems[i], 2, ',');
                this.authTypes.put(i, option);
            }
        }
        updateAuthTypeView();
        //初始化营业部
        setupYybSpinner();
    }

    /**
     * Removes the first slot whose saved account name equals this.account, then saves the account
     * to a new slot and stores the counter. For example, with COUNTGP 3 and the account in slot 2,
     * slot 2 is removed, the account is written to GP_Account4, and 4 is stored. Slots can be left
     * empty, and the counter only grows.
     */
    private void saveAccountRecord() {
        for (int i = 0; i < this.qlApp.COUNTGP + 1; i++) {
            if (AccountStore.loadAccount(this.gson, this.localStore, "GP_Account" + i) != null && TextUtils.equals(AccountStore.loadAccount(this.gson, this.localStore, "GP_Account" + i).accName, this.account)) {
                AccountStore.removeAccount(this.localStore, "GP_Account" + i);
                break;
            }
        }
        //进行保存
        saveAccountToStore();
        //保存账号计数器
        QlMobileApp qlMobileApp = this.qlApp;
        qlMobileApp.spUtils.putInt("GPACCOUNTVELUE", qlMobileApp.COUNTGP);
    }

    /**
     * Does nothing when no auth types are configured, which leaves safeType unchanged. Otherwise
     * it starts from the saved auth_code_gp choice, or the first option if none is saved, adjusts
     * the code field, and stores the result in the safeType field.
     */
    private void updateAuthTypeView() {
        if (this.authTypes.size() > 0) {
            int safeType = this.qlApp.spUtils.getIntWithDefault("auth_code_gp", -1);
            if (safeType == -1) {
                safeType = this.authTypes.get(0).type;
            }
            // With a single option the saved choice is ignored and the switch button is shown only
            // for non-captcha types, since there is nothing to switch to.
            if (this.authTypes.size() == 1) {//只有一种安全类型
                safeType = this.authTypes.get(0).type;
                if (this.authTypes.get(0).type == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);//设置成数字
                    authTypeButton.setVisibility(View.GONE);
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    authCodeInput.setHint("请口令验证码");
                    authCodeInput.setText("");
                    authTypeButton.setText(this.authTypes.get(0).label);
                }
            } else {
                // The button takes the label of the option matching safeType; if none matches, the
                // button keeps its previous text.
                for (int i = 0; i < this.authTypes.size(); i++) {
                    if (this.authTypes.get(i).type == safeType) {
                        authTypeButton.setText((this.authTypes.get(i)).label);
                        break;//找到要找的那个安全方式
                    }
                }
                if (safeType == 0) {
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);//设置成数字类型
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setHint("请输入验证码");
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authTypeButton.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//设置成数字密码类型
                    authCodeInput.setHint("请输入口令验证码");
                    // Entering command-password mode clears the field, so a captcha answer typed
                    // earlier is not sent as the command password.
                    authCodeInput.setText("");//清空，因为刚刚从验证码变成了口令，需要把里面原有的内容清理掉
                }
            }
            this.safeType = safeType;
        }
    }

    private void saveBusinessCode() {
        // The index is written only when the branch row is shown; otherwise the old stored value
        // stays.
        if (this.needBranch == 1) {
            this.qlApp.spUtils.putInt("Busines_Code", this.yybIndex);
        }
    }

    /**
     * The counter goes up before the key is built, so the new record never overwrites the slot
     * named by the old counter value. The record holds the account name, the password and one
     * Shares entry for each shareholder account in gdzhList.
     */
    private void saveAccountToStore() {
        QlMobileApp qlMobileApp = this.qlApp;
        qlMobileApp.COUNTGP++;
        String account = this.account;
        String password = this.password;
        Account account2 = new Account();
        account2.accName = account;
        account2.accPwd = password;
        for (AccountInfo.StockHolderInfo stockInfo : this.qlApp.gpAccountInfo.gdzhList) {
            String gdzh = stockInfo.gdzh;
            Shares shares = new Shares();
            shares.shaName = gdzh;
            account2.lst.add(shares);
        }
        AccountStore.saveAccount(account2, this.gson, this.localStore, "GP_Account" + this.qlApp.COUNTGP);

    }

    @SuppressLint("SimpleDateFormat")
    private void saveLoginTime() {
        // Produces text such as "2000-01-31 08:05:09" in the device's default time zone, saved
        // encrypted as login_time_gp.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String format = simpleDateFormat.format(new Date());
        DebugLog.logError("当前时间：" + format);
        this.qlApp.spUtils.putEncryptedString("login_time_gp", "" + format);

    }

    /**
     * 初始化营业部
     */
    private void setupYybSpinner() {
        // Shows the branch row only when the trade config asks for it, and returns early
        // otherwise, so depNames and the adapter are built only when needed. The dep1..depN
        // entries of the zhongtai ini each become "name,code", using field 1 as the name and field
        // 3 as the code.
        if (this.tradeCfg == null) {
            this.tradeCfg = this.qlApp.getTradeCfg();
        }
        String yyb = this.tradeCfg.getValue("login", "是否需要设置营业部", "no");
        if (TextUtils.equals(yyb, "yes")) {
            this.needBranch = 1;
        } else {
            this.needBranch = -1;
        }
        if (needBranch == 1) {//如果需要设置营业部,将营业部Layout显示出来
            this.yybLayout.setVisibility(View.VISIBLE);
        } else { //如果不需要选择营业部，则将营业部Layout隐藏起去
            this.yybLayout.setVisibility(View.GONE);
            return;
        }
        // zhongtai.ini加载文件
        zhongtaiIni = this.qlApp.getTradZtMIniFile();
        // A missing or zero DepAccount gives an empty array, and the spinner then has no rows.
        int dep = zhongtaiIni.getInt("trade_zhongtai", "DepAccount", 0);//营业部数

        //营业部名称
        depNames = new String[dep];
        //依次读取"dep1", "dep2"...这类key
        for (int i = 0; i < dep; i++) {
            String dep2 = "dep" + (i + 1);
            String dep3 = zhongtaiIni.getValue("trade_zhongtai", dep2, "");
            if (dep3.length() > 0) {
                //取第1项名称和第3项营业部代码
                String deptname = StringUtils.extractToken(dep3, 1, ',');
                int yybCode = StringUtils.parseIntAtIndex(dep3, 3, ',');
                depNames[i] = deptname + "," + yybCode;
            }
        }

        //绑定适配器
        this.yybAdapter = new YybAdapter();
        yybSpinner.setAdapter(this.yybAdapter);

        //设置初始值
        int code = getBusinessCode();
        // Restores the saved branch index; selecting a row makes the adapter record its code in
        // qlApp.yybCode when it is drawn.
        yybSpinner.setSelection(code);
    }


    /**
     * Builds display labels from field 2 of each '|'-separated saved address. It marks and
     * preselects the entry equal to the current connection address, and picking an entry
     * reconnects using only that address. With no saved addresses it returns without showing
     * anything.
     */
    private void showAddressChooser() {
        int selectIndex = 0;
        final List<String> address_list = this.qlApp.spUtils.getStringList("addr_trade_gp");
        String address = this.qlApp.mConnectAddress.gpAddress;
        if (address_list == null || address_list.size() < 1) {
            return;
        } else {
            List<String> list = new ArrayList();
            int i = 0;
            for (String item : address_list) {
                String tag = StringUtils.extractToken(item, 2, '|');
                if (TextUtils.equals(item, address)) {
                    selectIndex = i;
                    tag += " (当前连接服务器)";
                }
                list.add(tag);
                i++;
            }
            // While this is true, showErrorDialog shows nothing, so a failed connection cannot
            // cover the chooser; it is cleared on a choice or on dismiss.
            this.addressDialogShown = true;
            SingleChoiceDialog mChooseDialog = new SingleChoiceDialog(this.context);
            mChooseDialog.setDialogTitle("选择交易服务器");
            mChooseDialog.setData(list, selectIndex, new SingleChoiceDialog.OnChoiceListener() {
                @Override
                public void onChoiceSelected(String item, int index) {
                    List addr = new ArrayList();
                    addr.add(address_list.get(index));
                    DebugLog.logInfo("address==选择==>" + addr.get(0));
                    GpLoginFragment.this.connectTrade(addr);
                    GpLoginFragment.this.addressDialogShown = false;

                }
            });
            mChooseDialog.setOnDismissListener(d -> addressDialogShown = false);
            mChooseDialog.show();
        }
    }

    /**
     * The order matters: the account and record are saved and LoginEvent(2,3) is posted before the
     * host activity is finished. The heartbeat is started on a separate thread so this method does
     * not wait on it.
     */
    private void onLoginSuccess() {
        QlMobileApp qlMobileApp = this.qlApp;
        qlMobileApp.isGpLogin = true;
        qlMobileApp.spUtils.putEncryptedString("account_gp", this.account);
        saveAccountRecord();
        EventBus.getDefault().post(new LoginEvent(2, 3));
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.mTradegpNet.startHeartbeat();
                DebugLog.logDebug(TAG, "run: 开始发送心跳");
            }
        }).start();
        saveLoginTime();
        saveBusinessCode();
        getActivity().finish();
    }


    /**
     * A cancel from any launched activity posts LoginEvent(0,0) and closes the login activity. An
     * OK from the risk page, request 101, resumes doLogin. Result 577 from account management
     * fills the account field in masked form.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getActivity();
        if (resultCode == Activity.RESULT_CANCELED) {
            EventBus.getDefault().post(new LoginEvent(0, 0));
            getActivity().finish();
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            doLogin();
        } else if (resultCode == 577) {
            capitalAccount = data.getStringExtra("account_gp_zjzh");
            accountInput.setText(StringUtils.maskMiddle(data.getStringExtra("account_gp_zjzh")));
            accountInput.setSelection(accountInput.getText().toString().trim().length());
        }
    }

    /**
     * Counts non-overlapping matches by restarting the search one past each hit. For "a|b|c" with
     * "|": hits at 1 and 3, then -1 from index 4, so it returns 2.
     */
    private int countOccurrences(String str, String sub) {
        int index = -2;
        int count = 0;
        while (index != -1) {
            if (index == -2)
                index = -1;
            index = str.indexOf(sub, index + 1);
            if (index != -1)
                count++;
        }
        return count;
    }


    /**
     * Every listener except the broker row goes to this fragment's onClick, which dispatches on
     * the view id.
     */
    protected void bindClicks() {
        backText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        loginLayout.setOnClickListener(this);
        yybLayout.setOnClickListener(this);
        yybIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        userIcon.setOnClickListener(this);
        authCodeIcon.setOnClickListener(this);
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);//账号类型
        authTypeButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
    }

    /**
     * Acts only when the main ini sets login/qsdm to 0; a missing key reads as -1 and returns at
     * once. It restores a saved broker, or asks the user to pick one. The broker row is clickable
     * when no broker is set or no trade login is active.
     */
    public void initBrokers() {
        if (iniFile.getInt("login", "qsdm", -1) != 0) {
            return;
        }
        if (this.qlApp.spUtils.getInt("brokers_code") != 0) {
            this.qlApp.mBrokersInfo = new BrokersInfo();
            this.qlApp.mBrokersInfo.qsdm = this.qlApp.spUtils.getInt("brokers_code");
            this.qlApp.mBrokersInfo.qsName = this.qlApp.spUtils.getString2("brokers_name");
            applyBroker(this.qlApp.mBrokersInfo);
        } else {
            this.brokerNameText.setText("请选择券商");
        }
        rootView.findViewById(R.id.iv_accType).setOnClickListener(this);
        if (this.qlApp.mBrokersInfo == null) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(this.brokerClickListener);
            return;
        }
        //如果没有登录，可以点击券商
        if (!this.qlApp.isTradeLogin) {
            rootView.findViewById(R.id.rl_account).setOnClickListener(this.brokerClickListener);
        }
    }

    /**
     * Builds qlApp.mTradegpNet for the given addresses; a null result means there is no usable
     * address. Otherwise replies are routed to this fragment's handler. An idle worker connects
     * with connectWithVersion, and a live worker is given the fixed version string; either way the
     * result arrives in handleResultMessage.
     */
    private void connectTrade(List<String> address) {
        addressDialogShown = false;
        this.showLoading("登录中，请稍侯...");
        this.qlApp.initGpTradeNet(address);
        if (this.qlApp.mTradegpNet == null) {
            this.showToast("无股票交易连接地址");
            this.dismissLoading();
            return;
        } else {
            this.qlApp.mTradegpNet.setHandler(this.handler);
            DebugLog.logInfo(TAG, "是否断开连接：" + this.qlApp.mTradegpNet.checkWorker());
            if (!this.qlApp.mTradegpNet.checkWorker()) {
                this.qlApp.mTradegpNet.connectWithVersion();
            } else {
                qlApp.mTradegpNet.connectTrade("20090514.01");
            }
            return;
        }
    }


    /**
     * Any dialog still showing is replaced by a new one. OK opens the server chooser so the user
     * can try another address; cancel only closes the dialog.
     */
    private void showErrorDialog(String mMessage) {
        if (this.addressDialogShown) {
            return;
        } else {
            try {
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.cancel();
                    this.dialog.dismiss();
                    this.dialog = null;
                }
                this.dialog = new DialogUtils(this.context, "提示", mMessage, null, true);
                this.dialog.setonClick(new IClickCallBack() {
                    @Override
                    public void onClickCancel() {
                        GpLoginFragment.this.dialog.dismiss();
                    }

                    @Override
                    public void onClickOk() {
                        GpLoginFragment.this.showAddressChooser();
                        GpLoginFragment.this.dialog.dismiss();
                    }
                });
                this.dialog.show();
            } catch (Exception e) {
                DebugLog.logError(TAG + "--->DialogShow:" + e.toString());
            }
        }
    }

    /**
     * Sends the change request with the account and trade password from the logged-in basic info,
     * plus the old and new values; success comes back as message 100 with arg1 25.
     */
    private void modifyPassword(String oldpwd, String newpwd, int type) {
        this.qlApp.mTradegpNet.setHandler(this.handler);
        ModfiyPwdBean bean = new ModfiyPwdBean();
        AccountInfo.BasicInfo mBasicInfo = this.qlApp.gpAccountInfo.mBasicInfo;
        bean.zjzh = mBasicInfo.ZJZH;
        bean.tradePwd = mBasicInfo.PassWord;
        bean.pwd = oldpwd;
        bean.newPwd = newpwd;
        bean.pwdType = type;
        this.qlApp.mTradegpNet.changePassword(bean);
    }


    /**
     * what 100 covers three outcomes. arg1 0 means connected: the password and command password
     * are read fresh from the fields and the login packet is sent. arg1 1 means logged in. arg1 25
     * means the command password was changed.
     */
    @Override
    public void handleResultMessage(Message msg) {
        switch (msg.what) {
            case 100:
                if (msg.arg1 == 0) {// 连接成功
                    this.password = passwordInput.getText().toString().trim();
                    commandPassword = authCodeInput.getText().toString().trim();
                    loginTrade(account, password, accountType);
                } else if (msg.arg1 == 1) {
                    dismissLoading();
                    // The login settings are copied into the session's basic info so that later
                    // requests, such as modifyPassword, can reuse them.
                    AccountInfo.BasicInfo basicInfo = this.qlApp.gpAccountInfo.mBasicInfo;
                    basicInfo.safeType = this.safeType;
                    basicInfo.accountType = this.accountType;
                    basicInfo.PassWord = this.password;
                    basicInfo.CommandPassWord = commandPassword;
                    // With the SDX flag set, a non-empty account hint is shown first and its
                    // button then leads to showRiskInfo; without the flag the login completes at
                    // once.
                    if (app.gpSdxEnable) {
                        final String accountHint = app.gpAccountInfo.mBasicInfo.AccountHint;
                        if (!TextUtils.isEmpty(accountHint)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("dialog_content", accountHint);
                            bundle.putString("dialog_button", getString(R.string.ql_ok));
                            final SdxDialogFragment sdxDialog = SdxDialogFragment.newInstance(bundle);
                            sdxDialog.setButtonListener(new SdxDialogFragment.OnButtonClickListener() {
                                @Override
                                public void onButtonClick(SdxDialogFragment.DialogButton button) {
                                    sdxDialog.dismiss();
                                    showRiskInfo();
                                }
                            });
                            sdxDialog.show(getFragmentManager(), "accounthint");
                        } else {
                            showRiskInfo();
                        }
                    } else {
                        doLogin();
                    }
                } else if (msg.arg1 == 25) {
                    this.showToast("认证口令修改成功，请下次使用修改后的新认证口令登录交易");
                    this.qlApp.gpAccountInfo.mBasicInfo.CommandPassWord = commandPassword;
                    qlApp.isGpLogin = true;
                    onLoginSuccess();
                    saveLoginTime();
                    saveBusinessCode();
                    getActivity().finish();
                }
                break;
            // A connect failure with arg1 1 offers the server chooser through showErrorDialog;
            // other failures show the message text only when it is a String. Every failure branch
            // draws a new captcha, since the old one has been used.
            case 107:// 连接失败
                app.isGpLogin = false;
                dismissLoading();
                if (msg.arg1 != 1) {
                    if (msg.obj instanceof String) {
                        showToast((String) msg.obj);
                    }
                } else {
                    showErrorDialog("连接交易服务器失败!");
                }
                refreshCaptcha();
                break;
            case 102:// 登录失败
                if ((msg.obj instanceof String)) {
                    String loginfaile = (String) msg.obj;

                    // When the main ini qsdm is 34, a machine-binding message triggers one retry
                    // with safeType 1 and the loading view kept open. Because safeType is then 1,
                    // a second such failure falls through to the normal error path.
                    if (this.app.getMIniFile().getInt("login", "qsdm", 0) == 34 && loginfaile.contains("您的账户已做过机器绑定") && safeType != 1) {
                        DebugLog.logError("您的账户已做过机器绑定");
                        safeType = 1;//不进行安全验证，重新尝试登陆一次
                        loginTrade(account, password, accountType);
                        return;
                    }
                    dismissLoading();
                    if (loginfaile.contains("连接交易服务器失败")) {
                        showErrorDialog("连接交易服务器失败!");
                        return;
                    } else {
                        // The server message is not shown while the connection-error dialog is
                        // open, so one dialog does not hide the other.
                        if (null == dialog || !dialog.isShowing()) {
                            showMessageDialog((String) msg.obj);
                        }
                    }
                }
                refreshCaptcha();
                break;
            // The text depends on whether the device has a network: with one, the server chooser
            // is offered; without one, a short toast only.
            case 205:
                dismissLoading();
                if (DeviceInfoUtil.isNetworkAvailable(context)) {
                    showErrorDialog("连接交易服务器失败!");
                } else {
                    Toast.makeText(this.context, "网络连接异常,请检查网络", Toast.LENGTH_SHORT).show();
                }
                refreshCaptcha();
                break;
        }
    }

    /**
     * All three fields must be non-empty and the new value must equal the confirmation; any
     * failure shows a toast and sends nothing. commandPassword is set before the request so the
     * arg1 25 reply can store it.
     */
    public void modfiyPwd(View view) {
        EditText pwdEview = view.findViewById(R.id.et_pwd);//原密码
        EditText newPwdEview = view.findViewById(R.id.et_newPwd);
        EditText okPwdEview = view.findViewById(R.id.et_confirmPwd);
        String oldpwd = pwdEview.getText().toString().trim();
        if (TextUtils.isEmpty(oldpwd)) {
            this.showToast("请输入原密码");
            return;
        }
        String newpwd = newPwdEview.getText().toString().trim();
        if (TextUtils.isEmpty(newpwd)) {
            this.showToast("请输入新密码");
            return;
        }
        String okpwd = okPwdEview.getText().toString().trim();
        if (TextUtils.isEmpty(okpwd)) {
            this.showToast("请输入确认密码");
            return;
        }
        if (!TextUtils.equals(newpwd, okpwd)) {
            this.showToast("新密码与确认密码不一致,请重新输入");
            return;
        }
        commandPassword = newpwd;
        modifyPassword(oldpwd, newpwd, 4);
    }


    /**
     * 显示认证方式选择框
     *
     * @param options
     */
    private void showAuthTypeDialog(final SparseArray<LoginOption> options) {
        String[] items = new String[options.size()];
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == safeType) {
                index = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                qlApp.spUtils.putInt("auth_code_gp", options.get(index).type);
                safeType = options.get(index).type;
                if (options.get(index).type == 0) {
                    authCodeIcon.setVisibility(View.VISIBLE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);//设置成数字类型
                    authCodeInput.setHint("请输入验证码");
                    refreshCaptcha();
                } else {
                    authCodeIcon.setVisibility(View.GONE);
                    authCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);//设置成数字密码类型
                    authCodeInput.setHint("请输入口令验证码");
                    authCodeInput.setText("");//清空
                }
                authTypeButton.setText(text);
            }
        });
        dialog.show();
    }

    /**
     * 显示账号类型选择框
     *
     * @param options
     */
    private void showAccountTypeDialog(final SparseArray<LoginOption> options) {
        String[] items = new String[options.size()];
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).type == accountType) {
                index = i;
            }
            items[i] = options.get(i).label;
        }
        MultiFunctionDialog dialog = new MultiFunctionDialog(getActivity());
        dialog.showListWithSelection(items, index, new MultiFunctionDialog.ItemSelectListener() {
            @Override
            public void onItemSelected(String text, int index) {
                qlApp.spUtils.putInt("account_type_gp", options.get(index).type);
                accountType = options.get(index).type;
                if (options.get(index).type == 7) {
                    accountTypeText.setText("账户类型(客户号)");
                } else {
                    accountTypeText.setText("账户类型(资金账号)");
                }
            }
        });
        dialog.show();
    }


    /**
     * 登陆交易
     *
     * @param account  账户
     * @param password 密码
     * @param type     账户类型，7为客户号
     */
    public void loginTrade(final String account, final String password, final int type) {
        // The IP address is read inside the callback, when the packet is built, not when
        // loginTrade is called.
        CallbackUtil.execute(new CallbackUtil.Callback() {

            @Override
            public void run() {
                sendLoginRequest(account, password, type, DeviceInfoUtil.getIpAddress());
            }

        });
    }

    /**
     * 发送登陆包
     *
     * @param account  账户
     * @param password 密码
     * @param type     账户类型，7为客户号
     * @param ip       ip地址
     */
    private void sendLoginRequest(String account, String password, int type, String ip) {
        this.qlApp.mTradegpNet.setHandler(this.handler);
        TradeLoginBean loginBean = new TradeLoginBean();
        loginBean.type = type;
        loginBean.att = 0;
        loginBean.market = 0;
        loginBean.account = account;
        loginBean.tradePwd = password;
        loginBean.phone = this.qlApp.spUtils.getString2("phone");
        loginBean.ip = ip;
        loginBean.mac = DeviceInfoUtil.getMacAddress2(getActivity());
        loginBean.imei = this.qlApp.IMEI;
        loginBean.imsi = this.qlApp.IMSI;
        loginBean.iccid = this.qlApp.ICCID;
        loginBean.lineNumber = this.qlApp.LINENUMBER;
        loginBean.version = "V5.4.0.63(20210309)";//发送给服务器
        loginBean.code_yyb = this.qlApp.yybCode;
        loginBean.phoneOs = Build.MODEL + "," + Build.VERSION.RELEASE;
        if (this.safeType == 4) {
            loginBean.safeType = this.safeType;
            loginBean.safePwd = this.authCodeInput.getText().toString().trim();
        } else {
            loginBean.safeType = this.safeType;
            loginBean.safePwd = "";
        }

        loginBean.fileVersion = this.qlApp.fileVersion;
        //发送登录包
        this.qlApp.mTradegpNet.login(loginBean);
        //及时保存登录信息
        String args = new Gson().toJson(loginBean);
        qlApp.spUtils.putEncryptedString("gplogin_info", args);
    }


    /**
     * 设置券商
     *
     * @param mBrokersInfo
     */
    private void applyBroker(BrokersInfo mBrokersInfo) {
        // The icon is looked up as the mipmap "appicon_" plus the broker code; getIdentifier
        // returns 0 when no such resource exists, and then the default login icon is used.
        this.brokerNameText.setText(mBrokersInfo.qsName);
        this.qlApp.mBrokersInfo = mBrokersInfo;
        String imgStr = "appicon_" + mBrokersInfo.qsdm;
        // 按券商代码查找图标资源
        int imgId = getResources().getIdentifier(imgStr, "mipmap", this.context.getPackageName());
        // 如果资源不存在则返回0
        DebugLog.logInfo(TAG, "imgId:" + imgId);
        if (imgId == 0) {//如果QS对应的图标获取不到，那么就找登陆页默认的应用图标
            imgId = R.mipmap.login_icon;
        }
        this.brokerIcon.setImageResource(imgId);
        Set<String> sets = new HashSet();
        String locaddr = this.qlApp.spUtils.getString2("addr_list");
        if (!TextUtils.isEmpty(locaddr)) {
            DebugLog.logInfo(TAG, "serverAddrList=" + locaddr);
            // Addresses are taken from the saved addr_list and from brokers.cfg, trying keys
            // addr1..addrN, where N is the number of '|' characters. For example, three '|' allow
            // addr1 to addr3, and the loop stops early at the first missing key. Entries are kept
            // only when they contain the broker name and do not contain "期权".
            int per7 = countOccurrences(locaddr, "|");
            for (int i = 1; i <= per7; i++) {
                String addr = StringUtils.extractField(locaddr, "addr" + i, '=', ',');
                if (TextUtils.isEmpty(addr)) {
                    break;
                } else if (addr.contains(mBrokersInfo.qsName) && !addr.contains("期权")) {
                    DebugLog.logInfo(TAG, "serveraddr:" + addr);
                    sets.add(addr);
                }
            }
        }
        IniFile iniConfig = new IniFile();
        iniConfig.parse(iniConfig.readAsset(this.context, "brokers.cfg"));
        String addrlist = iniConfig.getValue("addr_list", "add", "");
        DebugLog.logInfo(TAG, "addrList=" + addrlist);
        int per8 = countOccurrences(addrlist, "|");
        int i;
        for (i = 1; i <= per8; i++) {
            String addr = StringUtils.extractField(addrlist, "addr" + i, '=', ',');
            if (TextUtils.isEmpty(addr)) {
                break;
            } else if (!addr.contains(mBrokersInfo.qsName) || addr.contains("期权")) {
            } else {
                DebugLog.logInfo(TAG, "localaddr:" + addr);
                sets.add(addr);
            }
        }
        // The HashSet drops addresses found in both sources but does not keep their order; the
        // result is saved as addr_trade_gp.
        List<String> list_addr2 = new ArrayList();
        list_addr2.addAll(sets);
        for (i = 0; i < list_addr2.size(); i++) {
            DebugLog.logInfo(TAG, "Final addr--->" + list_addr2.get(i));
        }
        this.qlApp.spUtils.putStringList(list_addr2, "addr_trade_gp");
        addressList = filterAddresses(list_addr2, this.qlApp.spUtils.getString2("select_addr_trade_gp"));
        DebugLog.logInfo(TAG, "读取配置文件:trade_server" + mBrokersInfo.qsdm + ".ini");
        // The configuration is reset so getTradeCfg returns this broker's trade file, and the
        // account and auth options are then rebuilt from it.
        this.qlApp.resetConfigurationFile();
        //重新读取交易配置
        this.tradeCfg = this.qlApp.getTradeCfg();
        initLoginOptions();
    }

    /**
     * 按已选地址过滤地址列表
     *
     * @param address_list
     * @return
     */
    private List<String> filterAddresses(List<String> address_list, String address) {
        List<String> list = new ArrayList();
        if (!TextUtils.isEmpty(address)) {
            for (String item : address_list) {
                if (item.contains(address)) {
                    list.add(item);
                    break;
                }
            }
        }
        if (list.size() == 0) {
            return address_list;
        }
        return list;
    }


    /**
     * 营业部适配器
     */
    private class YybAdapter extends BaseAdapter {

        public final class ViewHolder {
            public TextView textView;
        }

        @Override
        public int getCount() {
            return (depNames == null ? 0 : depNames.length);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.ql_spinner_yyb_item, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.tv_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // An entry such as "Main,12" shows "Main" and yields code "12"; a null entry shows an
            // empty label and is never recorded as the selection.
            String[] yybName = (depNames[position] == null ? "" : depNames[position]).split(",");
            if (position == yybSpinner.getSelectedItemPosition() && depNames[position] != null) {
                selectedYyb = depNames[position];
                yybIndex = position;
                qlApp.yybCode = yybName[1];
            }
            holder.textView.setText("" + yybName[0]);
            return convertView;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 122 is handled. A grant reads the real identifiers; a denial or a cancelled
        // request, where the result array is empty, stores placeholder values. Both paths go on to
        // connect, so the login continues either way.
        if (requestCode == 122) {
            // 如果请求被取消，这些结果数组将是空的。
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.qlApp.IMEI = DeviceInfoUtil.getImei(getActivity());
                this.qlApp.IMSI = DeviceInfoUtil.getSubscriberId(getActivity());
                this.qlApp.ICCID = DeviceInfoUtil.getSimSerialNumber(getActivity());
                this.qlApp.LINENUMBER = DeviceInfoUtil.getLine1Number(getActivity());
                connectTrade(this.addressList);
                return;
            }
            this.qlApp.IMEI = "NoPermissionGetIMEI";
            this.qlApp.IMSI = "NoPermissionGetIMSI";
            this.qlApp.ICCID = "";
            this.qlApp.LINENUMBER = "";
            connectTrade(this.addressList);
        }
    }

    /**
     * Holds one parsed option. label starts as "" and type starts as 0, which is also the
     * graphic-captcha mode value.
     */
    private class LoginOption {
        public String label;
        public int type;

        private LoginOption() {
            this.label = "";
        }
    }

}
